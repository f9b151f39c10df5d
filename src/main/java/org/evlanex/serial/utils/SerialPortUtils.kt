/*
 * Formats a byte range as uppercase hex separated by spaces for logging, showing at most the first
 * and last 16 bytes with a "... " marker between them when more than 32 bytes are given.
 */
package org.evlanex.serial.utils

import android.util.Log

/**
 * 字节转字符串
 * @param buf ByteArray
 * @param offset Int
 * @param size Int
 * @return String?
 */
fun bytesArrayToHexStr(buf: ByteArray, offset: Int, size: Int): String? {
    try {
        val maxLen = 16
        val hexArray = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
        var len = Math.min(size, maxLen)
        var tmpLen = Math.min(size, 2*maxLen)
        // Three chars per shown byte plus four for the marker, so size 40 gives 32*3+4 = 100
        // chars.
        var tmp = CharArray(tmpLen * 3 + if (tmpLen < size) 4 else 0)
        var _off = offset
        var tmpOffset: Int = 0
        var v: Int
        for (j in 0..1) {
            for (i in 0 until len) {
                // Masking the signed byte keeps each nibble in 0..15 so it can index hexArray.
                v = (buf[_off + i].toInt() and 0xF0)
                v = v shr 4
                tmp[i * 3 + tmpOffset] = hexArray[v]
                v = (buf[_off + i].toInt() and 0x0F)
                tmp[i * 3 + 1 + tmpOffset] = hexArray[v]
                tmp[i * 3 + 2 + tmpOffset] = ' '
            }
            if (size > maxLen) {
                len = Math.min(size-maxLen, maxLen)
                // Jumps to the last len bytes, so with offset 0 and size 40 the second pass starts
                // at byte 24.
                _off += (size-len)
                tmpOffset = maxLen * 3
                if (size > maxLen*2){
                    tmp[maxLen * 3] = '.'
                    tmp[maxLen * 3 + 1] = '.'
                    tmp[maxLen * 3 + 2] = '.'
                    tmp[maxLen * 3 + 3] = ' '
                    tmpOffset += 4
                }
            }
        }
        return String(tmp)
    } catch (e: Exception) {
        Log.e("SerialPortUtils", "bytesArrayToHexStr: " + Log.getStackTraceString(e))
        return ""
    }

}
