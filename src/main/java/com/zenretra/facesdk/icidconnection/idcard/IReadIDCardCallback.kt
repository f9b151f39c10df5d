/*
 * Callback for read events in which only onReadResult must be implemented. The other two methods
 * default to doing nothing, and the companion holds failure code values.
 */
package com.zenretra.facesdk.icidconnection.idcard

interface IReadIDCardCallback {

    fun onInitSuccess(samId: String) {

    }

    fun onReadFailure(code: Int, msg: String) {

    }

    fun onReadResult(result: IDCardInfo? = null)

    companion object {
        const val FAILURE_CODE_INIT_FAILURE = 1

        /**
         * eID接口网络错误
         */
        const val FAILURE_EID_CODE_NETWORK_ERROR = 10
    }

}
