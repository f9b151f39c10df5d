/*
 * Reads card data from a serial-port reader. The port is opened at construction, and each received
 * chunk is turned into space-separated hex tokens. Each chunk is routed by its first token and
 * token count to an ID-card parser, an IC/ID-card parser or a sector-data parser. Parsed card
 * numbers go to the callback stored by startRead. When a valid CardSectorInfo was given, a
 * read-sector command is written instead, and isWaitSectorResponse makes the next frame with
 * command token "22" be parsed and delivered as sector data. release closes the port and drops the
 * callback, and companion helpers pick device paths per chip family.
 */
package com.zenretra.facesdk.icidconnection.serialport

import android.util.Log

import com.zenretra.facesdk.icidconnection.iccard.IReadCardCallback
import com.zenretra.facesdk.icidconnection.iccard.ISerialPort
import com.zenretra.facesdk.icidconnection.iccard.ReadCardResult
import com.zenretra.facesdk.icidconnection.serialport.bean.CardSectorInfo
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo

import org.evlanex.serial.ISerialDataCallback
import org.evlanex.serial.MySerial
import org.evlanex.serial.utils.ICCardUtils
import org.evlanex.serial.utils.bytesArrayToHexStr

/**
 * <pre>
 *     desc   : 通过串口连接的 读卡器
 * </pre>
 */
class ESSerialPort(private val serialPath: String = "", private val cardSectorInfo: CardSectorInfo? = null) : ISerialPort {

    companion object {

        /**
         * 全部的身份证信息总共 13 位字符串
         */
        private const val COMPLETE_ID_CARD_LENGTH = 13

        /**
         * 获取 RS232 串口地址
         */
        @JvmStatic
        fun getRS232Port(): String {
            // Checks run in the order RK3399, RK3288, RK3568, and any other board falls back to
            // the ttySAC path.
            return when {
                ESFaceUtils.isRK3399() -> {
                    "/dev/ttyS4"
                }
                ESFaceUtils.isRK3288() -> {
                    "/dev/ttyS1"
                }
                ESFaceUtils.isRK3568() -> {
                    "/dev/ttyS4"
                }
                else -> {
                    "/dev/ttySAC4"
                }
            }
        }

        /**
         * 获取 TTL 串口地址
         */
        @JvmStatic
        fun getTTlPort(): String {
            // Same check order as getRS232Port; the fallback path is the same one getRS485PortRK
            // returns for other boards.
            return when {
                ESFaceUtils.isRK3399() -> {
                    "/dev/ttyS2"
                }
                ESFaceUtils.isRK3288() -> {
                    "/dev/ttyS2"
                }
                ESFaceUtils.isRK3568() -> {
                    "/dev/ttyS9"
                }
                else -> {
                    "/dev/ttySAC3"
                }
            }
        }

        /**
         * 获取 RS485 串口地址
         */
        @JvmStatic
        fun getRS485PortRK(): String {
            // All three RK chips map to the same ttyS3 path, so the checks only separate them from
            // the ttySAC3 fallback.
            return when {
                ESFaceUtils.isRK3399() -> {
                    "/dev/ttyS3"
                }
                ESFaceUtils.isRK3288() -> {
                    "/dev/ttyS3"
                }
                ESFaceUtils.isRK3568() -> {
                    "/dev/ttyS3"
                }
                else -> {
                    "/dev/ttySAC3"
                }
            }
        }
    }

    /**
     * Set by startRead and cleared by release; every result and failure goes through it, so frames
     * parsed before startRead are reported to nobody.
     */
    private var mReadCardCallback: IReadCardCallback? = null

    /**
     * Built and opened once in openPort, and null only after release.
     */
    private var mMySerial: MySerial? = null

    /**
     * Only stores the callback, because the port is already open from init; returns false once
     * release has nulled the port, since openPort is called only from init and never runs again.
     */
    override fun startRead(readCardCallback: IReadCardCallback): Boolean {
        mReadCardCallback = readCardCallback
        return mMySerial != null
    }

    /**
     * 是否正在等待读取扇区数据的响应
     * 下发一次指令只能等待本次响应
     */
    private var isWaitSectorResponse = false

    /**
     * Initializers run in declaration order, so this block must stay below mReadCardCallback and
     * mMySerial; above them, their null initializers would run after openPort and discard the
     * opened port.
     */
    init {
        openPort()
    }

    private fun openPort() {
        if (mMySerial != null) {
            logInfo("串口已经初始化过了 ----------- ")
            return
        }
        val builder = MySerial.Builder()

        // An empty path leaves the builder's own default path untouched.
        if (serialPath.isNotEmpty()) {
            builder.serialPath = serialPath
        }

        builder.isUseDeprecatedMethod = true

        builder.callback = object : ISerialDataCallback {

            // A false result from parseData is reported as PARSE_FAILED, and any exception, such
            // as an index past the end of a short frame, is reported as PARSE_ERROR; a true result
            // reports nothing here, because the parsers report on their own.
            override fun onSimpleData(data: ByteArray?, offset: Int, len: Int) {
                if (data == null) return
                try {
                    val isParseFinish = parseData(data, offset, len)
                    if (!isParseFinish) {
                        mReadCardCallback?.onReadFailure(IReadCardCallback.FAILURE_CODE_PARSE_FAILED, "卡号解析失败")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    mReadCardCallback?.onReadFailure(IReadCardCallback.FAILURE_CODE_PARSE_ERROR, "卡号解析异常")
                }
            }
        }

        mMySerial = builder.build()

        // Opened right after building, so data can arrive as soon as the constructor finishes.
        mMySerial!!.openPort()
    }

    /**
     * Drops the callback, then closes and nulls the port; afterwards writes return false and
     * startRead returns false.
     */
    override fun release() {
        mReadCardCallback = null
        mMySerial?.closePort()
        mMySerial = null
    }

    private fun parseData(data: ByteArray, offset: Int, len: Int): Boolean {
        // The chunk becomes hex tokens split on single spaces; a null conversion falls through to
        // false.
        val result = bytesArrayToHexStr(data, offset, len)?.split(" ")
        if (result != null) {
            val resultSize = result.size
            val frameHeader = result.getOrNull(0)
            logInfo("ic 卡数据 ----- $result")
            // Exactly 13 tokens starting with "02", for example "02" then eight card bytes then
            // four more tokens, goes to parseIDCard.
            if (resultSize == COMPLETE_ID_CARD_LENGTH && frameHeader == "02") {
                return parseIDCard(result, data)
            } else if (frameHeader == "20") {
                // Seven tokens make result[2] safe to read. Only a "22" command frame arriving
                // while a sector read is pending counts as sector data, and the flag is cleared
                // first so one command consumes one reply.
                if (resultSize >= 7) {
                    val cmd = result[2]
                    if (isWaitSectorResponse && cmd == "22") {
                        isWaitSectorResponse = false
                        return parseSectorData(result, data)
                    }
                }
                // "20" frames not taken as sector data need more than 8 tokens to be tried as a
                // card number; shorter ones fall through to false.
                if (resultSize > 8) {
                    // 不是等待中的扇区数据，则认为是读取卡号的回调
                    // 下面代码根据硬件不同，修改取值位置即可
                    return parseICOrIDCard(result, data)
                }
            } else {
                // Any first token other than "02" or "20", or "02" with a token count other than
                // 13, is rejected.
                return false
            }
        }
        return false
    }

    /**
     * Returns false instead of throwing once the port has been released.
     */
    override fun writeByteArray(byteArray: ByteArray): Boolean {
        return mMySerial?.writePort(byteArray) ?: false
    }

    override fun writeString(content: String): Boolean {
        // Encodes as UTF-8, Kotlin's default for toByteArray.
        return writeByteArray(content.toByteArray())
    }

    // ------------------------------------ 解析数据 ---------------------------------------- //

    private fun parseIDCard(result: List<String>, byteArray: ByteArray): Boolean {
        // Tokens 1 through 8 are joined as hex; for example, 31 32 33 34 35 36 37 38 gives
        // "3132333435363738", which convertHexToString turns into "12345678". A failed conversion
        // hands on an empty string.
        val ic = StringBuilder()
        // 1 ~ 8 总共八个字节是卡号
        for (i in 1..8) {
            ic.append(result[i])
        }
        logInfo("卡号：$ic   ${convertHexToString(ic.toString())}")
        handleCardNumber(convertHexToString(ic.toString()), byteArray)
        // Always true, so the caller never adds a parse-failure report for this frame form.
        return true
    }

    private fun parseICOrIDCard(result: List<String>, byteArray: ByteArray): Boolean {
        val resultSize = result.size
        // Token 2 must be "00"; any other value returns false.
        val state = result[2]
        if (state == "00") {
            // The length token is read as hex; a non-hex token becomes 0, which matches no
            // supported length and so yields false.
            val dataSize = result[3].toLongOrNull(16) ?: 0L
            // The declared length must be below the token count minus one; for example, length 12
            // needs at least 14 tokens.
            if (dataSize < resultSize - 1) {
                var readIndex = 0L
                var readIndexEnd = 0L
                // Length 5 reads tokens 5 to 8, length 8 reads tokens 8 to 11, and length 12 reads
                // tokens 8 to 15, so the card number is 4, 4 or 8 bytes.
                if (dataSize == 5L) {
                    readIndex = 5
                    readIndexEnd = readIndex + dataSize - 1
                } else if (dataSize == 8L || dataSize == 12L) {
                    readIndex = 8
                    readIndexEnd = readIndex + dataSize - 4
                }
                val ic = StringBuilder()
                var i = readIndex
                while (i < readIndexEnd) {
                    ic.append(
                        if (i.toInt() in 0..result.lastIndex) {
                            result[i.toInt()]
                        } else "")
                    i++
                }
                logInfo("卡号：$ic")
                // Missing tokens append nothing, so a frame shorter than its declared range fails
                // this check and is rejected; so is a length other than 5, 8 or 12 (empty range).
                if (ic.isNotEmpty() && ic.length.toLong() == (readIndexEnd - readIndex) * 2) {
                    handleCardNumber(ic.toString(), byteArray)
                    return true
                }
            }
        }
        return false
    }

    private fun parseSectorData(result: List<String>, byteArray: ByteArray): Boolean {
        // Token 4 is the status; frames reaching here have at least seven tokens, so tokens 3 and
        // 4 exist.
        val state = result[4]
        when (state) {
            "00" -> {
                // With status "00", the hex length sets the range: 0x11 (17) reads tokens 5
                // through 20, which is 16 bytes. A non-hex length gives -1 and an empty range, and
                // a range past the frame end throws, which the caller reports as a parse error.
                val dataSize = result[3].toIntOrNull(16) ?: -1
                val readIndex = 5
                val readIndexEnd = dataSize + 4 - 1
                val data = StringBuilder()
                for (i in readIndex..readIndexEnd) {
                    data.append(result[i])
                }
                logInfo("串口数据 --------- 扇区数据： $data")
                // The sector hex string is delivered in place of the card number that triggered
                // the read.
                mReadCardCallback?.onReadResult(ReadCardResult(data.toString(), byteArray))
                return true
            }
            "01" -> {
                // Each known error status gets its own failure code and returns true, so
                // onSimpleData adds no second failure report.
                mReadCardCallback?.onReadFailure(IReadCardCallback.FAILURE_READ_SECTOR_WRONG_PASSWORD, "密码校验失败 $state")
                return true
            }
            "02" -> {
                mReadCardCallback?.onReadFailure(IReadCardCallback.FAILURE_READ_SECTOR_PASSWORD_ANTI_COLLISION, "卡片防碰撞失败 $state")
                return true
            }
            "03" -> {
                mReadCardCallback?.onReadFailure(IReadCardCallback.FAILURE_READ_SECTOR_CARD_SELECTION_FAILED, "卡片选择失败 $state")
                return true
            }
            "04" -> {
                mReadCardCallback?.onReadFailure(IReadCardCallback.FAILURE_READ_SECTOR_FAILED_TO_READ_FAST, "块读取失败 $$state")
                return true
            }
        }
        // Any other status gets the unknown-error code and also returns true.
        mReadCardCallback?.onReadFailure(IReadCardCallback.FAILURE_READ_SECTOR_UNKNOWN, "读块失败，未知错误 $state")
        return true
    }

    private fun handleCardNumber(cardNumber: String, byteArray: ByteArray) {
        logInfo("串口数据 --------- 解析后： $cardNumber")
        // With valid sector info the card number itself is never delivered; the callback only
        // hears the later sector reply, and if the command write fails nothing is reported for
        // this card.
        if (cardSectorInfo?.isValid() == true) {
            readSector()
            // 等待扇区数据的下次回调处理数据
        } else {
            mReadCardCallback?.onReadResult(ReadCardResult(cardNumber, byteArray))
        }
    }

    /**
     * 读取扇区数据
     */
    private fun readSector() {
        val cardSector = cardSectorInfo ?: return
        // 需要读取扇区的数据，获取对应的指令，然后下发
        val readCardCMD = ICCardUtils.getReadCardCMD(
            cardSector.readSector,
            cardSector.readBlock,
            cardSector.password
        )
        // The command hex string is converted to bytes; a null port gives a null result, which
        // counts as a failed write.
        val writePort = mMySerial?.writePort(ICCardUtils.hexToByteArr(readCardCMD))
        if (writePort == true) {
            // Set only on a successful write, so after a failed send, later frames stay on the
            // card-number path.
            isWaitSectorResponse = true
        }
        logInfo("串口数据 --------- 发送读取扇区指令 $readCardCMD 是否成功 $writePort")
    }

    // ------------------------------------ 工具方法 ---------------------------------------- //

    private fun convertHexToString(hex: String): String {
        try {
            val sb = StringBuilder()

            //49204c6f7665204a617661 split into two characters 49, 20, 4c...
            var i = 0
            // Reads two characters per step, and each pair's value becomes the char with that
            // code. An odd-length input drops its last character, and a non-hex pair throws, is
            // logged and yields "".
            while (i < hex.length - 1) {

                //grab the hex in pairs
                val output = hex.substring(i, i + 2)
                //convert hex to decimal
                val decimal = output.toInt(16)
                //convert the decimal to character
                sb.append(decimal.toChar())
                i += 2
            }

            return sb.toString()
        } catch (e: Exception) {
            logError("转换异常：${Log.getStackTraceString(e)}")
            return ""
        }
    }

}
