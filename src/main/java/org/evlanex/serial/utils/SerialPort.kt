package org.evlanex.serial.utils

import android.os.SystemClock
import android.util.Log
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.evlanex.serial.ISerialDataCallback
import org.evlanex.serial.MySerial

/**
 * <pre>
 *  Android驱动串口
 * </pre>
 */
class SerialPort(private var builder: MySerial.Builder) {

    companion object {
        init {
            // Loads the native library so the external open and close below can be bound. It runs
            // once, when the class is first used.
            System.loadLibrary("common_serial")
        }
    }

    //写数据到串口
    private var mFileOutputStream: FileOutputStream? = null

    //读串口数据
    private var mFileInputStream: FileInputStream? = null

    private var mFd: FileDescriptor? = null


    private lateinit var mReadBuffer: ByteArray

    /**
     *  检测有无权限，没有权限尝试获取权限
     * @param device File
     */
    private fun checkAccessPermission(device: File) {
        // Only asks for root when the node is not already readable and writable.
        if (!device.canRead() || !device.canWrite()) {
            try {
                /* Missing read/write permission, trying to chmod the file */
                val su: Process = Runtime.getRuntime().exec("/system/bin/su")
                // The trailing exit ends the su shell, so waitFor returns instead of blocking.
                val cmd = "chmod 666 ${device.absolutePath}\nexit\n"
                su.outputStream.write(cmd.toByteArray())
                // Fails if su exits non-zero or access is still missing after chmod.
                if (su.waitFor() != 0 || !device.canRead() || !device.canWrite()) {
                    throw SecurityException()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure, including a missing su binary, is rethrown as SecurityException.
                throw SecurityException()
            }

        }
    }


    /**
     * Open serial port
     *
     * @param device The device path, such as "/dev/ttyHSL0".
     * @param baudrate Baud rate
     * @param flags Open flags now 0 is okay (normally "O_RDWR")
     * @throws IOException
     */
    fun openPort(device: File, baudrate: Int, flags: Int) {
        checkAccessPermission(device)

        logInfo("Open serial port ${device.path}")
        mFd = open(device.absolutePath, baudrate, flags)
        //mFd不为空 才能打开串口 不为空是打开串口成功 否则失败
        if (mFd == null) {
            logInfo("native open returns null")
            throw IOException()
        }
        // Must be set before loopRead starts its thread, because that thread reads the lateinit
        // buffer. The older read path gets the larger buffer because it gathers a frame across
        // several reads.
        mReadBuffer = ByteArray(if (builder.isUseDeprecatedMethod) 2048 else 1024)
        // Both streams wrap the one descriptor from open.
        mFileInputStream = FileInputStream(mFd)
        mFileOutputStream = FileOutputStream(mFd)
        loopRead()
        loopWrite()
    }

    fun openPort() {
        openPort(File(builder.serialPath), builder.baudRate, 0)
    }

    /**
     * Close serial port
     */
    fun closePort() {
        try {
            // Clearing the flag and interrupting wakes the writer from its blocking take(). Queued
            // data is then dropped.
            isLoopWrite = false
            loopWriteThread?.interrupt()
            mWaitWriteData.clear()

            isLoopRead = false
            loopReadThread?.interrupt()

            mFd?.let {
                // Native close is only called when open returned a descriptor.
                close()
            }
            mFileInputStream?.close()
            mFileOutputStream?.close()
        } catch (e: Exception) {
            logInfo("closePort: " + Log.getStackTraceString(e))
        }
        // Runs even if closing threw, so this instance delivers no more data.
        builder.callback = null
    }


    private var mWaitWriteData = LinkedBlockingQueue<ByteArray>()

    /**
     * 将要发送的数据添加到队列中请求发送
     * @param data ByteArray
     */
    fun send(data: ByteArray?): Boolean {
        if (data == null) return false
        // The queue is unbounded, so offer only returns false for null input.
        return mWaitWriteData.offer(data)
    }

    /**
     * Write to stream
     *
     * @param data byte array to write
     * @param off the start offset in the buffer
     * @param len the maximum number of bytes to write
     */
    private fun write(data: ByteArray, off: Int, len: Int): Boolean {
        mFileOutputStream?.let {
            try {
                it.write(data, off, len)
                // Flushes after every write, so each queued array goes out on its own.
                it.flush()
                return true
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }


    private var loopWriteThread: Thread? = null
    private var isLoopWrite = false

    /**
     * 循环发送数据
     */
    private fun loopWrite() {
        // Guards against starting a second writer thread.
        if (isLoopWrite) {
            return
        }
        isLoopWrite = true
        loopWriteThread = thread(isDaemon = false) {
            try {
                while (!Thread.currentThread().isInterrupted && isLoopWrite) {
                    // take() blocks until data arrives. An interrupt ends the thread through the
                    // catch below.
                    mWaitWriteData.take().let {
                        write(it, 0, it.size)
                        if (builder.writeDataInterval > 0) {
                            // Spaces out consecutive writes by writeDataInterval.
                            Thread.sleep(builder.writeDataInterval.toLong())
                        }
                        logInfo("loopWrite: 数据")
                    }
                }
            } catch (e: Exception) {
                sysPrint(e)
            }
        }

    }

    private var loopReadThread: Thread? = null
    /**
     * loop 是否循环读取中
     */
    private var isLoopRead = false


    private fun loopRead() {
        if (isLoopRead) {
            return
        }
        isLoopRead = true
        loopReadThread = thread {
            if (builder.isUseDeprecatedMethod) {
                deprecatedLoopRead()
            } else {
                newLoopRead()
            }
        }
    }

    /**
     * 轮询获取串口数据 更新版本
     */
    private fun newLoopRead() {
        while (!Thread.currentThread().isInterrupted && isLoopRead) {
            try {
                val available = available()
                if (available <= 0) {
                    // Waits 1 ms between polls so an idle port does not spin the CPU.
                    SystemClock.sleep(1)
                    continue
                }
                //读取长度
                val len = read(mReadBuffer)
                if (len > 0) {
                    // The buffer is reused on the next read, so the callback gets a copy.
                    builder.callback?.onData(mReadBuffer.clone(), 0, len)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * 串口读取到的字节数
     * @return Int
     */
    private fun available(): Int {
        return try {
            mFileInputStream?.available() ?: 0
        } catch (e: IOException) {
            logError("run:  available 异常：${Log.getStackTraceString(e)}")
            return 0
        }
    }

    /**
     * 轮询获取串口数据 老版本
     */
    private fun deprecatedLoopRead() {
        var offset = 0
        var len = 0
        var len2 = 0
        var count = 0
        val max = mReadBuffer.size
        var curLen = max
        while (!Thread.currentThread().isInterrupted && isLoopRead) {
            try {
                var available = available()
                if (available <= 0) {
                    continue
                }
                len = deprecatedRead(mReadBuffer, offset, curLen)

                if (len > 0 && builder.rereadCount > 0) {
                    count = 0
                    // 未读满一帧时按设定的间隔和次数继续读取
                    while (len < builder.frameDataLength && count < builder.rereadCount) {
                        try {
                            Thread.sleep(builder.rereadInterval.toLong())
                        } catch (it: Exception) {
                            when (it) {
                                is InterruptedException -> return
                            }

                        }
                        available = available()
                        if (available > 0) {
                            len2 = deprecatedRead(mReadBuffer, offset + len, curLen - len)
                            len += len2
                        }
                        count++
                    }
                }
                builder.callback?.let {
                    // The callback returns where the next read should start in the buffer. For
                    // example, with max 2048 and a returned 2000, only 48 bytes remain for the
                    // next read. Reaching max wraps back to 0.
                    offset = it.onData(mReadBuffer.clone(), offset, len)
                    if (offset >= max) offset = 0
                    curLen = max - offset
                }
                for (i in 0 until mReadBuffer.size) {
                    mReadBuffer[i] = 0 //重置数据
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Read from stream
     *
     * @param buffer ByteArray
     * @param off the start offset in the buffer
     * @param len the maximum number of bytes to read
     * @return int the total number of bytes read into the buffer, or -1 if
     * there is no more data because the end of the stream has been
     * reached
     */
    private fun deprecatedRead(buffer: ByteArray?, off: Int = 0, len: Int): Int {
        if (mFileInputStream == null || buffer == null) {
            logInfo("read: mFileInputStream == null || buffer == null")
            return -1
        }
        // Rejects a read that would run past the end of the buffer.
        if (off + len > buffer.size) {
            logInfo("read: (offset + size) > buffer.length")
            return -1
        }
        return try {
            mFileInputStream?.read(buffer, off, len) ?: -1
        } catch (e: IOException) {
            logError("异常 ${Log.getStackTraceString(e)}")
            return -1
        }
    }

    /**
     * Read from stream
     *
     * @param buffer ByteArray
     * @return int the total number of bytes read into the buffer, or -1 if
     * there is no more data because the end of the stream has been
     * reached
     */
    private fun read(buffer: ByteArray?): Int {
        if (mFileInputStream == null || buffer == null) {
            logInfo("read: mFileInputStream == null || buffer == null")
            return -1
        }
        return try {
            mFileInputStream?.read(buffer) ?: -1
        } catch (e: IOException) {
            logError("异常 ${Log.getStackTraceString(e)}")
            return -1
        }
    }


    private external fun open(path: String, baudrate: Int, flags: Int): FileDescriptor?
    private external fun close()
}
