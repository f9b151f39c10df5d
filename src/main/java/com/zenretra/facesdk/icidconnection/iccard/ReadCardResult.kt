/*
 * Holds one card read: number, raw bytes and type, each of which may be null. equals and hashCode
 * are overridden because the data-class defaults compare ByteArray by reference.
 */
package com.zenretra.facesdk.icidconnection.iccard

data class ReadCardResult(
    val cardNumber: String? = null,
    val data: ByteArray? = null,
    val type: Int? = null
) {
    // 按内容比较字节数组
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ReadCardResult

        if (cardNumber != other.cardNumber) return false
        // Two null arrays count as equal. Non-null arrays are equal when their bytes match.
        if (data != null) {
            if (other.data == null) return false
            if (!data.contentEquals(other.data)) return false
        } else if (other.data != null) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cardNumber?.hashCode() ?: 0
        result = 31 * result + (data?.contentHashCode() ?: 0)
        // A null type adds 0 here, as a null number or null data does above.
        result = 31 * result + (type ?: 0)
        return result
    }
}
