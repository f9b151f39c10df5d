package com.zenretra.facesdk.fingerprint.serialport

import android.util.Log
import java.io.ByteArrayOutputStream

/**
 * 光学指纹模块串口协议
 *
 * Packet: EF 01, address FF FF FF FF, flag (01 command, 02 data, 07 ack, 08 last data), 2-byte
 * length (payload + 2 checksum bytes, big endian), payload, 2-byte checksum (sum of flag, length
 * bytes and payload, low 16 bits). Each command returns the module's confirmation code (the first
 * byte of the ack payload), or -1 when there is no reply or the reply is not a valid packet.
 */
class AsyncFingerprint {

    private val mSerialPort = FingerprintSerialPort()

    /**
     * Same size as FingerprintSerialPort's own buffer, so a whole reply is always copied.
     */
    private val mBuffer = ByteArray(1024 * 100)

    fun open() {
        mSerialPort.openSerialPort()
    }

    fun close() {
        mSerialPort.closeSerialPort()
    }

    /**
     * 设置波特率为115200：写寄存器4（波特率），值12（12 * 9600）
     */
    fun SetBandTo115200(): Int {
        return sendCommand(byteArrayOf(CMD_WRITE_REG, REG_BAUD_RATE, 12))
    }

    /**
     * 获取图像
     */
    fun PSGetImage(): Int {
        return sendCommand(byteArrayOf(CMD_GET_IMAGE))
    }

    /**
     * 将图像生成特征，存入缓冲区 bufferId
     */
    fun PSGenChar(bufferId: Int): Int {
        return sendCommand(byteArrayOf(CMD_GEN_CHAR, bufferId.toByte()))
    }

    /**
     * 合并缓冲区1和2的特征生成模板
     */
    fun PSRegModel(): Int {
        return sendCommand(byteArrayOf(CMD_REG_MODEL))
    }

    /**
     * 上传缓冲区1的模板
     * @return the payloads of the data packets that follow the ack, joined; null when the module
     * refuses, does not answer, or a packet is bad or missing.
     */
    @Synchronized
    fun PSUpChar(): ByteArray? {
        val len = transact(byteArrayOf(CMD_UP_CHAR, 1)) ?: return null
        var packets = parsePackets(len)
        // Data packets arriving after the stream settled: read again, the buffer keeps the whole
        // reply since the write.
        var retry = 0
        while (packets != null && !isUploadDone(packets) && retry < UP_CHAR_RETRY) {
            val more = mSerialPort.read(mBuffer, 1)
            if (more > mBuffer.size) return null
            packets = parsePackets(more)
            retry++
        }
        if (packets == null || !isUploadDone(packets)) {
            Log.i(TAG, "PSUpChar: no complete reply")
            return null
        }
        val ack = packets.list.firstOrNull() ?: return null
        if (ack.flag != FLAG_ACK || ack.payload.isEmpty() || ack.payload[0].toInt() != 0) {
            return null
        }
        val template = ByteArrayOutputStream()
        for (i in 1 until packets.list.size) {
            val packet = packets.list[i]
            if (packet.flag != FLAG_DATA && packet.flag != FLAG_END) {
                return null
            }
            template.write(packet.payload)
        }
        return template.toByteArray()
    }

    /**
     * 发送命令，返回确认码
     */
    @Synchronized
    private fun sendCommand(payload: ByteArray): Int {
        val len = transact(payload) ?: return -1
        val packets = parsePackets(len) ?: return -1
        val ack = packets.list.firstOrNull() ?: return -1
        if (ack.flag != FLAG_ACK || ack.payload.isEmpty()) {
            return -1
        }
        return ack.payload[0].toInt() and 0xFF
    }

    /**
     * Writes one command packet and reads the reply into mBuffer.
     * @return the number of bytes received, or null for no reply
     */
    private fun transact(payload: ByteArray): Int? {
        try {
            mSerialPort.write(buildPacket(FLAG_COMMAND, payload))
        } catch (e: Exception) {
            Log.e(TAG, "write: " + Log.getStackTraceString(e))
            return null
        }
        val len = mSerialPort.read(mBuffer, WAIT_TIME)
        if (len <= 0 || len > mBuffer.size) {
            return null
        }
        return len
    }

    private fun buildPacket(flag: Int, payload: ByteArray): ByteArray {
        val length = payload.size + 2
        val packet = ByteArray(9 + length)
        packet[0] = 0xEF.toByte()
        packet[1] = 0x01
        for (i in 2..5) {
            packet[i] = 0xFF.toByte()
        }
        packet[6] = flag.toByte()
        packet[7] = (length shr 8).toByte()
        packet[8] = length.toByte()
        System.arraycopy(payload, 0, packet, 9, payload.size)
        val sum = checksum(packet, 6, 9 + payload.size)
        packet[packet.size - 2] = (sum shr 8).toByte()
        packet[packet.size - 1] = sum.toByte()
        return packet
    }

    /**
     * Sum of the bytes from start until end, low 16 bits.
     */
    private fun checksum(data: ByteArray, start: Int, end: Int): Int {
        var sum = 0
        for (i in start until end) {
            sum += data[i].toInt() and 0xFF
        }
        return sum and 0xFFFF
    }

    /**
     * Splits the first len bytes of mBuffer into packets.
     * @return null for a bad header or checksum; isTruncated when the bytes end inside a packet
     */
    private fun parsePackets(len: Int): Packets? {
        val list = ArrayList<Packet>()
        var offset = 0
        while (offset < len) {
            if (len - offset < 9) {
                return Packets(list, true)
            }
            if (mBuffer[offset] != 0xEF.toByte() || mBuffer[offset + 1] != 0x01.toByte()) {
                Log.i(TAG, "parsePackets: bad header")
                return null
            }
            val flag = mBuffer[offset + 6].toInt() and 0xFF
            val length = ((mBuffer[offset + 7].toInt() and 0xFF) shl 8) or
                    (mBuffer[offset + 8].toInt() and 0xFF)
            if (length < 2) {
                return null
            }
            if (len - offset < 9 + length) {
                return Packets(list, true)
            }
            val end = offset + 9 + length - 2
            val sum = ((mBuffer[end].toInt() and 0xFF) shl 8) or (mBuffer[end + 1].toInt() and 0xFF)
            if (sum != checksum(mBuffer, offset + 6, end)) {
                Log.i(TAG, "parsePackets: bad checksum")
                return null
            }
            list.add(Packet(flag, mBuffer.copyOfRange(offset + 9, end)))
            offset = end + 2
        }
        return Packets(list, false)
    }

    /**
     * An upload is done with its last data packet (flag 08), or with the ack alone when the
     * module refuses.
     */
    private fun isUploadDone(packets: Packets): Boolean {
        val ack = packets.list.firstOrNull() ?: return false
        if (ack.flag != FLAG_ACK || ack.payload.isEmpty() || ack.payload[0].toInt() != 0) {
            return true
        }
        return !packets.isTruncated && packets.list.last().flag == FLAG_END
    }

    private class Packet(val flag: Int, val payload: ByteArray)

    private class Packets(val list: List<Packet>, val isTruncated: Boolean)

    companion object {
        private const val TAG = "AsyncFingerprint"

        private const val FLAG_COMMAND = 0x01
        private const val FLAG_DATA = 0x02
        private const val FLAG_ACK = 0x07
        private const val FLAG_END = 0x08

        private const val CMD_GET_IMAGE: Byte = 0x01
        private const val CMD_GEN_CHAR: Byte = 0x02
        private const val CMD_REG_MODEL: Byte = 0x05
        private const val CMD_UP_CHAR: Byte = 0x08
        private const val CMD_WRITE_REG: Byte = 0x0E
        private const val REG_BAUD_RATE: Byte = 4

        /**
         * FingerprintSerialPort.read waits about waitTime * 50 ms for the first byte: 20 is ~1 s.
         */
        private const val WAIT_TIME: Long = 20

        /**
         * Extra reads (about 30 ms each) while an upload's data packets are still missing.
         */
        private const val UP_CHAR_RETRY = 30
    }
}
