/*
 * Shared constants: invalid-value sentinels for Int, Long and Float, a data-type code and a
 * reopen-USB action string.
 */
package com.zenretra.facesdk.constants

class ESConstants {

    companion object {
        const val INVALID_VALUE_INT = -1

        const val INVALID_VALUE_LONG = -1L

        const val INVALID_VALUE_FLOAT = -1.0f

        const val DATA_TYPE_232 = 0

        /**
         * 重新打开USB
         */
        const val ACTION_REOPEN_USB = "action_reopen_usb"

    }


}
