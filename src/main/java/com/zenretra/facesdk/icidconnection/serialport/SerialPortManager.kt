/*
 * Keeps one shared, lazily created card port for its reader and writer callers, and for the ID
 * card reader when the combined ID/IC module is present. Each get call creates the port if needed
 * and clears that caller's held flag. Each release call sets the flag back and then calls
 * release(), which frees the port only after both read and write have let go, and, with the
 * combined module, the ID card side too.
 */
package com.zenretra.facesdk.icidconnection.serialport

import android.app.Activity

import com.zenretra.facesdk.icidconnection.iccard.ICardRead
import com.zenretra.facesdk.icidconnection.iccard.ISerialPort
import com.zenretra.facesdk.icidconnection.idcard.isExistsIDCardAndICCardModule
import com.zenretra.facesdk.icidconnection.idic.IDICReadImpl
import com.zenretra.facesdk.icidconnection.serialport.bean.CardSectorInfo

import java.util.concurrent.atomic.AtomicBoolean

class SerialPortManager private constructor() {
    /**
     * True means the read side is not held; all three flags start true, so nothing counts as held
     * before the first get call.
     */
    private val mReleaseRead = AtomicBoolean(true)
    private val mReleaseWrite = AtomicBoolean(true)
    private var mISerialPort: ISerialPort? = null

    private val mReleaseIDCard = AtomicBoolean(true)
    private var mIDICReadImpl: IDICReadImpl? = null

    fun getSerialPortWrite(activity: Activity): ISerialPortWrite {
        initICCard(activity)
        mReleaseWrite.set(false)
        return mISerialPort!!
    }

    fun getCardRead(activity: Activity): ICardRead {
        initICCard(activity)
        mReleaseRead.set(false)
        return mISerialPort!!
    }

    /**
     * A port made here carries the sector settings only when none exists yet; if another getter
     * already made the port, cardSectorInfo is not applied and that port is returned as is.
     */
    fun getCardRead(cardSectorInfo: CardSectorInfo): ICardRead {
        if (mISerialPort == null) {
            mISerialPort = ESSerialPort(cardSectorInfo = cardSectorInfo)
        }
        mReleaseRead.set(false)
        return mISerialPort!!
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

    /**
     * With the combined module, the port's release() runs once read and write are both free, but
     * the references stay until the ID card flag is also set, so the next getter reuses the same
     * objects.
     */
    private fun release() {
        if (mReleaseRead.get() && mReleaseWrite.get()) {
            mISerialPort?.release()
            if(!isExistsIDCardAndICCardModule()){
                mISerialPort = null
                return
            }
            if(mReleaseIDCard.get()){
                mIDICReadImpl?.releaseAll()
                mIDICReadImpl = null
                mISerialPort = null
            }
        }
    }

    private fun initICCard(activity: Activity) {
        if (mISerialPort == null) {
            mISerialPort = if (isExistsIDCardAndICCardModule()) {
                getICIDImpl(activity)
            } else {
                ESSerialPort()
            }
        }
    }

    private fun getICIDImpl(activity: Activity): IDICReadImpl {
        if (mIDICReadImpl == null) {
            mIDICReadImpl = IDICReadImpl(activity)
        }
        return mIDICReadImpl!!
    }

    companion object {
        @JvmStatic
        fun instance(): SerialPortManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SerialPortManager().also { INSTANCE = it }
            }
        }

        @Volatile
        var INSTANCE: SerialPortManager? = null
    }

    internal fun releaseReadIDCard() {
        mReleaseIDCard.set(true)
        mIDICReadImpl?.stopReadIDCard()
        release()
    }

    internal fun getIDICRead(activity: Activity): IDICReadImpl? {
        if (!isExistsIDCardAndICCardModule()) {
            return null
        }
        initICCard(activity)
        mReleaseIDCard.set(false)
        // The cast yields null when the shared port is not an IDICReadImpl, for example one
        // created earlier by getCardRead(cardSectorInfo).
        return mISerialPort as? IDICReadImpl
    }
}
