/*
 * Wraps the fingerprint reader's serial link in a request-and-reply pattern. The port callback
 * appends incoming chunks to a 100 KB buffer under a lock on that buffer. write empties the buffer
 * and sends a command. read then waits for the reply to start and stop growing before copying it
 * out. Both methods lock the instance, so one exchange cannot interleave with another.
 */
package com.zenretra.facesdk.fingerprint.serialport

import android.os.SystemClock
import android.util.Log
import com.zenretra.facesdk.icidconnection.serialport.ESSerialPort
import org.evlanex.serial.ISerialDataCallback
import org.evlanex.serial.MySerial
import java.io.IOException

class FingerprintSerialPort {

    private var mMySerial: MySerial? = null
    private val mBuffer = ByteArray(1024 * 100)
    @Volatile
    private var mCurrentSize = 0

    fun openSerialPort() {
        val builder = MySerial.Builder()
        // The port path comes from ESSerialPort, and the link runs at 115200 baud.
        builder.serialPath = ESSerialPort.getTTlPort()
        builder.baudRate = 115200
        builder.callback = object : ISerialDataCallback {
            override fun onSimpleData(receiveData: ByteArray?, offset: Int, dataLen: Int) {
                if (receiveData == null) {
                    return
                }
                if (dataLen <= 0) {
                    return
                }
                // Each chunk is appended after the bytes already received; the lock keeps write()'s
                // reset from falling between reading and updating the count.
                synchronized(mBuffer) {
                    System.arraycopy(receiveData, 0, mBuffer, mCurrentSize, dataLen)
                    mCurrentSize += dataLen
                }
            }
        }
        mMySerial = builder.build()
        mMySerial!!.openPort()
    }

    fun closeSerialPort() {
        if (mMySerial != null) {
            mMySerial!!.closePort()
        }
        // After closing, write silently sends nothing until openSerialPort is called again.
        mMySerial = null
    }

    @Synchronized
    fun read(buffer: ByteArray, waitTime: Long): Int {
        val perSleep: Long = 10
        // count turns waitTime into 10 ms polls of waitTime×50 ms in total; for example, waitTime
        // 2 gives 10 polls, or up to 100 ms, and 0 is returned if nothing arrives.
        var count: Long = waitTime * 50 / perSleep
        var i: Long = 0
        while (i < count && mCurrentSize == 0) {
            SystemClock.sleep(perSleep)
            i++
        }
        if (mCurrentSize > 0) {
            val lastSize = intArrayOf(0, 0, 0)

            // wait until the received size stays the same for three checks in a row
            var isFinish = false
            // The three slots start at 0 and the size is above 0, so at least three samples 10 ms
            // apart are needed; for example, sizes 40, 64, 64, 64 finish on the fourth check.
            while (!isFinish) {
                lastSize[0] = lastSize[1]
                lastSize[1] = lastSize[2]
                lastSize[2] = mCurrentSize
                Log.i("whw", "read2    mCurrentSize=" + mCurrentSize);
                if (lastSize[0] == lastSize[1] && lastSize[1] == lastSize[2]) {
                    isFinish = true
                }
                SystemClock.sleep(perSleep)
            }

            // When the reply is larger than the caller's buffer, nothing is copied but the size is
            // still returned, so callers must compare it with their buffer length.
            if (mCurrentSize <= buffer.size) {
                System.arraycopy(mBuffer, 0, buffer, 0, mCurrentSize)
            }
        }
        return mCurrentSize
    }

    @Throws(IOException::class)
    @Synchronized
    fun write(data: ByteArray?) {
        // Resetting before sending makes the reply start at offset 0, and the lock matches the
        // callback's.
        synchronized(mBuffer) { mCurrentSize = 0 }
        if (mMySerial != null) {
            mMySerial!!.writePort(data)
        }
    }
}
