/*
 * Shares one ESSerialPort on the RS485 path between a card-reading user and a command-writing
 * user. Each getter creates the port if none exists, marks its side in use, and returns the same
 * object under a different interface. The port is released and nulled only once both sides are
 * marked released, and the next getter call opens a new one.
 */
package com.zenretra.facesdk.icidconnection.serialport

import com.zenretra.facesdk.icidconnection.iccard.ICardRead
import com.zenretra.facesdk.icidconnection.iccard.ISerialPort

import java.util.concurrent.atomic.AtomicBoolean

/**
 * <pre>
 *     desc   : IC卡 连接管理类
 * </pre>
 */
class SerialPort485Manager private constructor(){

    companion object {

        @Volatile
        var INSTANCE: SerialPort485Manager? = null

        @JvmStatic
        fun instance(): SerialPort485Manager {
            // Double-checked locking on the companion: the volatile read skips the lock once the
            // instance is set, and the second check inside the lock stops two callers from both
            // creating one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SerialPort485Manager().also {
                    INSTANCE = it
                }
            }
        }
    }


    /** 读、写两端是否都已释放 */
    private val mReleaseRead = AtomicBoolean(true)
    /**
     * Both flags start true, so releasing one side while the other was never taken still closes
     * the port.
     */
    private val mReleaseWrite = AtomicBoolean(true)

    val serialPortWrite: ISerialPortWrite
        get() {
            initICCard()
            mReleaseWrite.set(false)
            // initICCard has just created the port if it was null.
            return mISerialPort!!
        }

    val cardRead: ICardRead
        get() {
            initICCard()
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
     * Closes only when both flags are true; for example, releaseRead while the writer is still
     * held only sets its own flag and leaves the port open.
     */
    private fun release() {
        if (mReleaseRead.get() && mReleaseWrite.get()) {
            mISerialPort?.release()
            mISerialPort = null
        }
    }

    private var mISerialPort: ISerialPort? = null

    private fun initICCard() {
        if (mISerialPort == null) {
            // Null sector info means card numbers are delivered directly, with no sector read.
            mISerialPort = ESSerialPort(ESSerialPort.getRS485PortRK(), null)
        }
    }

}
