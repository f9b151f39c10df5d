/*
 * Holds the sector, block and password for reading a card; isValid accepts it only when enabled,
 * both indexes are zero or more and the password is non-empty.
 */
package com.zenretra.facesdk.icidconnection.serialport.bean

data class CardSectorInfo(
    var isEnable: Boolean,
    var readSector: Int,
    var readBlock: Int,
    var password: String
) {
    fun isValid(): Boolean {
        if (!isEnable) {
            return false
        }
        if (readSector < 0) {
            return false
        }
        if (readBlock < 0) {
            return false
        }
        if (password.isEmpty()) {
            return false
        }
        return true
    }
}
