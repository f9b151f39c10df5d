/*
 * Drives a thermal module over a serial port. startDetectTemperature opens the port and sends
 * every received chunk to onReceive, which collects bytes in mReceiveBuffer until whole frames can
 * be cut out. detectTemperature writes a read request and arms a timeout, and
 * handleTemperatureFrame cancels that timeout once a well-formed reply arrives. The serial
 * callback, the timeout runnable and stopDetectionTemperature all touch the buffer under its
 * monitor. If the port was never opened, detectTemperature writes nothing but still arms the
 * timeout, so onFailure(FAILURE_TYPE_TIMEOUT) follows.
 */
package com.zenretra.facesdk.temperature

import com.zenretra.facesdk.ext.add
import com.zenretra.facesdk.ext.round
import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.handler.defaultRemoveCallback
import com.zenretra.facesdk.temperature.bean.TemperatureDetectConfig
import com.zenretra.facesdk.temperature.listener.ITemperatureResult
import com.zenretra.facesdk.temperature.thermalimaging.ThermalImageData
import com.zenretra.facesdk.utils.log.logInfo
import org.evlanex.serial.ISerialDataCallback
import org.evlanex.serial.MySerial
import java.io.ByteArrayOutputStream

/**
 * <pre>
 *     desc   : 测温模块驱动，经 MySerial 与模块通讯（[config] 的 serialPort，115200 8N1）
 *
 *     帧格式：A5 | 命令 | 长度（2 字节，大端） | 数据 | 校验（前面所有字节之和的低 8 位）
 *     0x01 读一帧：请求无数据；应答数据 = 环境温度 int16 | 宽 | 高 | 宽*高 个像素温度 int16
 *          （温度均为有符号大端，单位 0.01 ℃，像素按行存放）
 *     0x02 设置反射率：请求数据 1 字节；应答原样回送作为确认
 *     像素最多 32x32；其他命令或更长的长度不当作帧头
 * </pre>
 */
class TemperatureHelper(
        private val config: TemperatureDetectConfig,
        private val callback: ITemperatureResult
) {

    /**
     * Stateless constants and frame helpers, shared by the send path (buildFrame) and the receive
     * path (onReceive, checksum).
     */
    companion object {
        /**串口波特率：一帧像素数据可达 2 KB，9600 下要 2 秒多，故用 115200*/
        const val BAUD_RATE = 115200

        /**
         * onReceive treats only this byte as a possible frame start and skips all bytes before it.
         */
        const val FRAME_HEADER = 0xA5
        /**
         * These two are the only commands onReceive accepts at byte 1; any other value makes it
         * skip that header byte.
         */
        const val CMD_READ_FRAME = 0x01
        const val CMD_SET_REFLECTIVITY = 0x02

        /**读一帧的应答超时，单位：毫秒*/
        const val DETECT_TIMEOUT = 1000L

        /**串口打开失败*/
        const val FAILURE_TYPE_OPEN_PORT = 1

        /**读温度超时：模块在 [DETECT_TIMEOUT] 内没有应答*/
        const val FAILURE_TYPE_TIMEOUT = 2

        /**数据最长 4 + 32*32*2 字节，即像素最多 32x32*/
        const val MAX_PAYLOAD_LENGTH = 4 + 32 * 32 * 2

        /**帧头 + 命令 + 2 字节长度*/
        private const val HEAD_LENGTH = 4

        /**
         * 组一帧：A5 | cmd | len(2) | payload | sum
         */
        @JvmStatic
        fun buildFrame(cmd: Int, payload: ByteArray = ByteArray(0)): ByteArray {
            // The frame size is the 4 header bytes plus the payload plus 1 checksum byte. A read
            // request has an empty payload, so it is 5 bytes: A5 01 00 00 A6, where 0xA5 + 0x01 =
            // 0xA6.
            val frame = ByteArray(HEAD_LENGTH + payload.size + 1)
            frame[0] = FRAME_HEADER.toByte()
            frame[1] = cmd.toByte()
            // The length goes high byte first, and toByte keeps only the low 8 bits of each part.
            frame[2] = (payload.size shr 8).toByte()
            frame[3] = payload.size.toByte()
            System.arraycopy(payload, 0, frame, HEAD_LENGTH, payload.size)
            // The checksum covers every byte before it, the header included. For reflectivity 200
            // the sum is 0xA5+0x02+0x00+0x01+0xC8 = 368, and 368 & 0xFF gives 0x70.
            frame[frame.size - 1] = checksum(frame, frame.size - 1).toByte()
            return frame
        }

        /**
         * 前 [length] 个字节之和的低 8 位
         */
        @JvmStatic
        fun checksum(data: ByteArray, length: Int): Int {
            var sum = 0
            for (i in 0 until length) {
                // Kotlin bytes are signed, so the mask is needed. Without it 0xA5 would add -91
                // instead of 165.
                sum += data[i].toInt() and 0xFF
            }
            // The sum is kept as an Int while adding, so long frames cannot overflow it before the
            // final mask.
            return sum and 0xFF
        }
    }

    /**
     * 测温配置
     */
    val temperatureHelperConfig: TemperatureDetectConfig get() = config

    /**
     * Volatile so that a port opened or closed on one thread is seen by detectTemperature or
     * setReflectivity called on another.
     */
    @Volatile
    private var mMySerial: MySerial? = null

    /**
     * 串口收到的字节，一帧可能分几次到达，攒够一帧再解析
     */
    private val mReceiveBuffer = ByteArrayOutputStream()

    /**
     * 读温度超时
     */
    private val mTimeoutRunnable = Runnable {
        // 丢掉没收完的残帧，下次请求从干净的缓存开始
        synchronized(mReceiveBuffer) {
            // Resetting under the lock keeps it from racing with onReceive rewriting the buffer on
            // the serial thread.
            mReceiveBuffer.reset()
        }
        // This is reached only if no valid 0x01 reply cancelled the runnable within
        // DETECT_TIMEOUT.
        callback.onFailure(FAILURE_TYPE_TIMEOUT, "读取温度超时")
    }

    /**
     * 打开串口
     */
    fun startDetectTemperature() {
        // A second call is ignored while a port is open. A failed open leaves the field null, so
        // calling again retries.
        if (mMySerial != null) {
            return
        }
        val builder = MySerial.Builder()
        builder.serialPath = config.serialPort
        builder.baudRate = BAUD_RATE
        builder.callback = object : ISerialDataCallback {
            override fun onSimpleData(data: ByteArray?, offset: Int, len: Int) {
                // Null or empty chunks are dropped before they reach the buffer.
                if (data == null || len <= 0) return
                onReceive(data, offset, len)
            }
        }
        val mySerial = builder.build()
        // Only a port that opened successfully is kept, so later writes go through the safe call
        // to nothing otherwise.
        if (mySerial.openPort()) {
            mMySerial = mySerial
        } else {
            callback.onFailure(FAILURE_TYPE_OPEN_PORT, "测温串口打开失败: ${config.serialPort}")
        }
    }

    /**
     * 关闭串口，未应答的请求不再报超时
     */
    fun stopDetectionTemperature() {
        // The timeout is cancelled first, so a request still pending at close cannot report
        // onFailure afterwards.
        defaultRemoveCallback(mTimeoutRunnable)
        mMySerial?.closePort()
        mMySerial = null
        // A partial frame left in the buffer would otherwise be joined to bytes from a port opened
        // later.
        synchronized(mReceiveBuffer) {
            mReceiveBuffer.reset()
        }
    }

    /**
     * 请求一帧温度数据，结果经 onThermalImageData、onTemperature 回调；
     * [DETECT_TIMEOUT] 内没有应答则回调 onFailure([FAILURE_TYPE_TIMEOUT])
     */
    fun detectTemperature() {
        // Removing before posting again keeps at most one timeout pending. Each new request
        // restarts the full window.
        defaultRemoveCallback(mTimeoutRunnable)
        mMySerial?.writePort(buildFrame(CMD_READ_FRAME))
        defaultPostDelayed(DETECT_TIMEOUT, mTimeoutRunnable)
    }

    /**
     * 设置反射率，模块确认后回调 onReflectivityChange
     * @param reflectivity 反射率，0 - 255
     */
    fun setReflectivity(reflectivity: Int) {
        // toByte keeps the low 8 bits, so values outside 0 to 255 wrap; for example 256 is sent as
        // 0. The module's echo reaches onReflectivityChange through handleFrame.
        mMySerial?.writePort(buildFrame(CMD_SET_REFLECTIVITY, byteArrayOf(reflectivity.toByte())))
    }

    /**
     * 切换测温模式：0 自动校准，1 固定模式
     */
    fun changeDetectMode(mode: Int) {
        // This only stores the mode in the shared config; nothing in this class reads detectMode.
        config.detectMode = mode
    }

    /**
     * 收到一段数据：追加到缓存，取出其中完整的帧
     */
    private fun onReceive(data: ByteArray, offset: Int, len: Int) {
        // Complete frames are collected here so their callbacks can run after the lock is
        // released.
        val frames = ArrayList<ByteArray>()
        synchronized(mReceiveBuffer) {
            mReceiveBuffer.write(data, offset, len)
            // Parsing works on a copy of the whole buffer. The buffer is then rewritten with only
            // the unparsed tail.
            var buffer = mReceiveBuffer.toByteArray()
            var start = 0
            while (true) {
                // 丢掉帧头之前的字节
                while (start < buffer.size && (buffer[start].toInt() and 0xFF) != FRAME_HEADER) {
                    start++
                }
                // Reading the command and length needs at least the header plus the checksum byte
                // (5 bytes); with fewer, parsing waits for more data.
                if (buffer.size - start < HEAD_LENGTH + 1) break
                val payloadLength = ((buffer[start + 2].toInt() and 0xFF) shl 8) or (buffer[start + 3].toInt() and 0xFF)
                val cmd = buffer[start + 1].toInt() and 0xFF
                // An A5 found inside pixel data could declare a huge length and stall the parser
                // waiting for bytes that never come. Such a byte is skipped instead.
                if ((cmd != CMD_READ_FRAME && cmd != CMD_SET_REFLECTIVITY) || payloadLength > MAX_PAYLOAD_LENGTH) {
                    // 不是帧头，从下一个字节重新找
                    start++
                    continue
                }
                // For a 32x32 reply the payload is 4 + 2048 = 2052 bytes, so the frame is 2057
                // bytes.
                val frameLength = HEAD_LENGTH + payloadLength + 1
                // The frame is not complete yet. The bytes from start onward are kept for the next
                // chunk.
                if (buffer.size - start < frameLength) break
                val frame = buffer.copyOfRange(start, start + frameLength)
                if (checksum(frame, frameLength - 1) == (frame[frameLength - 1].toInt() and 0xFF)) {
                    frames.add(frame)
                    start += frameLength
                } else {
                    // 校验不对：这个 A5 不是帧头，从下一个字节重新找
                    logInfo("测温 校验错误，丢弃一个字节")
                    start++
                }
            }
            // Only the bytes from start onward are kept. When start reached the end, the buffer
            // becomes empty.
            buffer = buffer.copyOfRange(start, buffer.size)
            mReceiveBuffer.reset()
            mReceiveBuffer.write(buffer, 0, buffer.size)
        }
        // 在锁外回调
        frames.forEach { handleFrame(it) }
    }

    private fun handleFrame(frame: ByteArray) {
        // The payload length is recovered from the frame size, which onReceive already checked
        // against the length field.
        val payloadLength = frame.size - HEAD_LENGTH - 1
        when (frame[1].toInt() and 0xFF) {
            CMD_READ_FRAME -> handleTemperatureFrame(frame, payloadLength)
            CMD_SET_REFLECTIVITY -> {
                // A reflectivity echo must carry exactly one byte; any other length is ignored.
                if (payloadLength == 1) {
                    callback.onReflectivityChange(frame[HEAD_LENGTH].toInt() and 0xFF)
                }
            }
        }
    }

    /**
     * 解析 0x01 的应答：环境温度 | 宽 | 高 | 像素温度
     */
    private fun handleTemperatureFrame(frame: ByteArray, payloadLength: Int) {
        // The payload needs at least ambient temperature, width and height before any pixel is
        // read.
        if (payloadLength < 4) return
        val width = frame[HEAD_LENGTH + 2].toInt() and 0xFF
        val height = frame[HEAD_LENGTH + 3].toInt() and 0xFF
        // For example, 2x2 needs 4 + 8 = 12 bytes. A mismatched frame returns before the timeout
        // is cancelled, so the timeout still fires.
        if (payloadLength != 4 + width * height * 2) return
        // The timeout is cancelled only for a reply that passed the size check.
        defaultRemoveCallback(mTimeoutRunnable)

        // Ambient temperature sits at payload bytes 0 and 1, width at byte 2, height at byte 3,
        // and pixels start at byte 4, two bytes each.
        val ambient = readTemperature(frame, HEAD_LENGTH)
        val temperatures = FloatArray(width * height) {
            readTemperature(frame, HEAD_LENGTH + 4 + it * 2)
        }
        val thermalImageData = ThermalImageData(width, height, temperatures, ambient)
        val ambientTemperature = ambient.add(config.ambientTemperatureCorrectionValue).round(1)
        // Body temperature is the hottest pixel plus the correction. A 0x0 frame passes the size
        // check with a 4-byte payload, and maxTemperature then gives -1 before the correction is
        // added.
        val bodyTemperature = thermalImageData.maxTemperature().add(config.correctionValue).round(1)
        if (config.isDebug) {
            logInfo("测温 ${width}x$height 环境温度: $ambientTemperature 体温: $bodyTemperature")
        }
        // The image carries the raw values without corrections. It is delivered before the
        // corrected temperatures.
        callback.onThermalImageData(thermalImageData)
        callback.onTemperature(ambientTemperature, bodyTemperature)
    }

    /**
     * 有符号大端 int16，单位 0.01 ℃
     */
    private fun readTemperature(frame: ByteArray, index: Int): Float {
        // The two bytes are joined and cast to Short to recover the sign. For example, FF 38 gives
        // -200, which is -2.00 ℃; 0E 74 gives 3700, which is 37.00 ℃.
        val raw = (((frame[index].toInt() and 0xFF) shl 8) or (frame[index + 1].toInt() and 0xFF)).toShort()
        return raw / 100f
    }
}
