/*
 * Process-wide singleton that drives a serial fingerprint reader from one background
 * HandlerThread. init opens the AsyncFingerprint, starts the thread, creates the matcher and
 * optionally queues a loading runnable; entry and match work are then posted to that same thread,
 * so they run one after another in posting order. The entry helper is created on demand and
 * dropped on stopEntry, while the matcher lives from init until release. Template calls go to the
 * matcher and yield null or false once it is gone.
 */
package com.zenretra.facesdk.fingerprint

import android.os.Handler
import android.os.HandlerThread
import com.zenretra.facesdk.fingerprint.listener.OnFingerprintEntryListener
import com.zenretra.facesdk.fingerprint.listener.OnFingerprintMatchListener
import com.zenretra.facesdk.fingerprint.serialport.AsyncFingerprint
import com.zenretra.facesdk.handler.SafeRunnable
import java.util.HashMap

/**
 * 指纹采集和匹配
 */
class Fingerprint private constructor() {

    private val mAsyncFingerprint: AsyncFingerprint = AsyncFingerprint()
    private var mHandlerThread: HandlerThread? = null
    private lateinit var mWorkHandler: Handler
    private var mFingerprintEntry: FingerprintEntry? = null
    private var mFingerprintMatch: FingerprintMatch? = null

    companion object {

        const val ACTION_GET_IMAGE = 1
        const val ACTION_UP_IMAGE = 2
        const val ACTION_GEN_CHAR = 3
        const val ACTION_REG_MODEL = 4
        const val ACTION_UP_CHAR = 5

        @JvmStatic
        fun instance(): Fingerprint {
            // Double-checked locking: the volatile field is read without the lock, and a second
            // check inside the lock keeps two threads from each building an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Fingerprint().also { INSTANCE = it }
            }
        }

        @Volatile
        private var INSTANCE: Fingerprint? = null
    }

    @JvmOverloads
    fun init(loadFingerprintRunnable: SafeRunnable? = null) {
        mAsyncFingerprint.open()
        mHandlerThread = HandlerThread("Fingerprint")
        mHandlerThread!!.start()
        mWorkHandler = Handler(mHandlerThread!!.looper)
        mFingerprintMatch = FingerprintMatch(mAsyncFingerprint)
        if (loadFingerprintRunnable != null) {
            mWorkHandler.post(loadFingerprintRunnable)
        }
    }

    fun test() {
        mAsyncFingerprint.SetBandTo115200()
    }

    /**
     * Both workers are stopped before the thread quits, and quitSafely still lets messages that
     * are already due run before the port is closed.
     */
    fun release() {
        stopEntry()
        stopMatch()
        mFingerprintMatch = null
        mHandlerThread?.quitSafely()
        mAsyncFingerprint.close()
    }

    fun startEntry(isRetry: Boolean, listener: OnFingerprintEntryListener) {
        if (mFingerprintEntry == null) {
            mFingerprintEntry = FingerprintEntry(mAsyncFingerprint)
        }
        mFingerprintEntry!!.startEntry(isRetry, mWorkHandler, listener)
    }

    fun stopEntry() {
        mFingerprintEntry?.stopEntry()
        mFingerprintEntry = null
    }

    fun startMatch(listener: OnFingerprintMatchListener) {
        mFingerprintMatch!!.startMatch(mWorkHandler, listener)
    }

    fun stopMatch() {
        mFingerprintMatch?.stopMatch()
    }

    fun setMatchTemplate(template: HashMap<String, ByteArray>): Boolean? {
        return mFingerprintMatch?.setFingerprintTemplate(template)
    }

    fun addFingerprintTemplate(fingerprintKey: String, fingerprint: ByteArray): Boolean? {
        return mFingerprintMatch?.addFingerprintTemplate(fingerprintKey, fingerprint)
    }

    fun deleteFingerprintTemplate(fingerprintKey: String): ByteArray? {
        return mFingerprintMatch?.deleteFingerprintTemplate(fingerprintKey)
    }

    fun clearFingerprintTemplate(): Boolean {
        return mFingerprintMatch?.clearFingerprintTemplate() ?: false
    }

}
