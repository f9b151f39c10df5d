/*
 * Data holder for one read outcome, with dataType values defined in the companion and both payload
 * fields nullable.
 */
package com.zenretra.facesdk.icidconnection.idcard

data class ReadResult(
    var dataType: Int,
    var cardNumber: String? = null,
    var idCardInfo: IDCardInfo? = null
) {
    companion object {
        const val READ_DATA_TYPE_CARD_NUMBER = 0
        const val READ_DATA_TYPE_ID_CARD = 1
    }
}
