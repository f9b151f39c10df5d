/*
 * Builds IC card read-command frames as hex strings and converts hex text to bytes. getReadCardCMD
 * derives a block number from sector and block, appends the password and that number to a fixed
 * header, and ends the frame with a checksum from calculateECC. That checksum XORs each two-digit
 * byte in turn and inverts the 8-bit result, and the private helpers do this work on binary and
 * hex strings.
 */
package org.evlanex.serial.utils

import com.zenretra.facesdk.utils.log.logInfo

/**
 *  IC卡相关功能，校验，ECC校验码计算等方法
 */
object ICCardUtils {
    /**
     * 读卡指令构造
     */
    fun getReadCardCMD(aSector: Int, block: Int, password: String): String {
        // Four blocks per sector: sector 1, block 2 gives (1 shl 2) + 2 = 6, which is padded below
        // to "06".
        var hexBlock = ((aSector shl 2) + block).toString(16)
        if (hexBlock.length < 2) {
            hexBlock = "0$hexBlock"
        }
        val data = "00220800$password$hexBlock"
        val ecc = calculateECC(data)
        logInfo("ecc ------ $ecc")
        // The checksum covers only data, not the leading "20" or the trailing "03".
        return "20$data${ecc}03"
    }

    /**
     * 16进制字符串转字节数组
     */
    fun hexToByteArr(h: String): ByteArray {
        var hex = h
        var len = hex.length
        val result: ByteArray
        // An odd length gets a leading zero, so "abc" becomes "0abc" and yields [0x0a, 0xbc].
        if (isOdd(len) == 1) {//奇数
            len++
            result = ByteArray(len / 2)
            hex = "0$hex"
        } else {//偶数
            result = ByteArray(len / 2)
        }
        var j = 0
        var i = 0
        while (i < len) {
            val sub = hex.substring(i, i + 2)
            result[j] = hexToByte(sub)
            j++
            i += 2
        }
        return result
    }

    /**
     * 16进制字符串转为单个字节
     * @param inHex 16进制字符串
     * @return 字节
     */
    private fun hexToByte(inHex: String): Byte {
        // Values above 0x7f wrap to negative bytes: "ff" parses to 255 and becomes -1.
        return inHex.toInt(16).toByte()
    }

    private fun isOdd(num: Int): Int {
        return num and 0x1
    }

    /**
     * 计算ECC校验码
     *
     * @param data ECC校验码 之前的数据
     * @return ECC校验码
     */
    private fun calculateECC(data: String): String {
        // Input shorter than one byte pair gives "00". The loop reads two characters at a time, so
        // data is expected to have even length.
        if (data.length < 2) {
            return "00"
        }
        var value: String = data[0].toString() + data[1]
        var i = 2
        while (i < data.length) {
            // Running XOR over byte pairs: for "0022", "00" XOR "22" gives "22". The result may
            // lack a leading zero, which Integer.valueOf accepts on the next pass.
            value = XOROperation(value, "" + data[i] + "" + data[i + 1])
            i += 2
        }
        val ecc = intToBinary(value.toInt(16))
        // Inverting eight bits equals XOR with 0xff: "22" is 00100010, inverted 11011101, giving
        // "dd", and padStart keeps two digits.
        return Integer.toHexString(invBinary(ecc).toInt(2)).padStart(2, '0')
    }

    /**
     * 处理2个字节16进制的数异或
     *
     * @param strHexX 校验码计算时的字节
     * @param strHexY 校验码计算时的字节
     * @return 字符串异或结果
     */
    private fun XOROperation(strHexX: String, strHexY: String): String {
        //将x、y转成二进制形式
        val anotherBinary = StringBuilder(Integer.toBinaryString(Integer.valueOf(strHexX, 16)))
        val thisBinary = StringBuilder(Integer.toBinaryString(Integer.valueOf(strHexY, 16)))
        val result = StringBuilder()
        //判断是否为8位二进制，否则左补零
        if (anotherBinary.length != 8) {
            // Left-pads to 8 bits so the two strings line up bit for bit in the loop below.
            for (i in anotherBinary.length..7) anotherBinary.insert(0, "0")
        }
        if (thisBinary.length != 8) {
            for (i in thisBinary.length..7) thisBinary.insert(0, "0")
        }
        //异或运算
        for (i in anotherBinary.indices) {
            val bitY = thisBinary[i]
            val bitX = anotherBinary[i]
            if (bitY == bitX) {
                result.append("0")
            } else {
                result.append("1")
            }
        }
        return Integer.toHexString(result.toString().toInt(2))
    }

    /**
     * 整数转为二进制字符串，左补零到8位（超过8位时补到16位）
     *
     * @param num 整数
     * @return 二进制字符串
     */
    private fun intToBinary(num: Int): String {
        val binaryStr = StringBuilder(Integer.toBinaryString(num))
        var bitNum = 8
        if (bitNum < binaryStr.length) {
            // The 16-bit width applies only to values above 0xff, which an XOR of two-digit hex
            // bytes cannot produce.
            bitNum += bitNum
        }
        while (binaryStr.length < bitNum) {
            binaryStr.insert(0, "0") //左补零
        }
        return binaryStr.toString()
    }

    /**
     * 取反
     *
     * @param binary 2进制字符串
     * @return 取反结果
     */
    private fun invBinary(binary: String): String {
        val invStr = StringBuilder()
        for (t in binary) {
            if (t == '0') {
                invStr.append('1')
            } else {
                invStr.append('0')
            }
        }
        return invStr.toString()
    }
}
