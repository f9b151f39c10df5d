/*
 * Callback for fingerprint enrollment; only onFingerprintImage has a default empty body.
 */
package com.zenretra.facesdk.fingerprint.listener

import androidx.annotation.WorkerThread

interface OnFingerprintEntryListener {
    @WorkerThread
    fun onFingerprintImage(image: ByteArray) {
    }

    @WorkerThread
    fun onUpdateState(action: Int, msg: String, result: Int)

    @WorkerThread
    fun onExtractSuccess(fingerprint: ByteArray)
}
