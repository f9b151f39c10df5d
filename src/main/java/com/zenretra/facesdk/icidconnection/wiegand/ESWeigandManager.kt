/*
 * Singleton that lends one lazily made ESWiegand to a reader and a writer, tracking each side with
 * a flag that starts true, meaning released. The Wiegand object is released and dropped only once
 * both sides have let go, and the next getter then builds a fresh one.
 */
package com.zenretra.facesdk.icidconnection.wiegand

import com.zenretra.facesdk.icidconnection.iccard.ICardRead

import java.util.concurrent.atomic.AtomicBoolean

class ESWeigandManager private constructor() {

    private val mReleaseRead = AtomicBoolean(true)
    private val mReleaseWrite = AtomicBoolean(true)

    private var mIESWiegand: IESWiegand? = null


    companion object {
        @Volatile
        private var INSTANCE: ESWeigandManager? = null

        @JvmStatic
        fun instance(): ESWeigandManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ESWeigandManager().also { INSTANCE = it }
            }
        }
    }


    fun getWiegandWrite(): IWiegandWrite {
        initWiegand()
        mReleaseWrite.set(false)
        return mIESWiegand!!
    }

    fun getCardRead(): ICardRead {
        initWiegand()
        mReleaseRead.set(false)
        return mIESWiegand!!
    }

    fun releaseRead() {
        mReleaseRead.set(true)
        release()
    }

    fun releaseWrite() {
        mReleaseWrite.set(true)
        release()
    }

    fun releaseAll() {
        mReleaseRead.set(true)
        mReleaseWrite.set(true)
        release()
    }

    private fun initWiegand() {
        if (mIESWiegand == null) {
            mIESWiegand = ESWiegand()
        }
    }

    /**
     * If only the read side is released while a writer still holds the object, nothing happens
     * here; the object stays alive until releaseWrite or releaseAll.
     */
    private fun release() {
        if (mReleaseRead.get() && mReleaseWrite.get()) {
            mIESWiegand?.release()
            mIESWiegand = null
        }
    }

}
