/*
 * Callback used by FingerprintMatch; its calls arrive on the matching Handler's thread, and
 * onFingerprintImage is optional.
 */
package com.zenretra.facesdk.fingerprint.listener

import androidx.annotation.WorkerThread
import com.zenretra.facesdk.fingerprint.bean.FingerprintMatchResult

interface OnFingerprintMatchListener {
    @WorkerThread
    fun onFingerprintImage(image: ByteArray) {
    }

    @WorkerThread
    fun onUpdateState(action: Int, msg: String, result: Int)

    @WorkerThread
    fun onMatchComplete(result: List<FingerprintMatchResult>)
}
