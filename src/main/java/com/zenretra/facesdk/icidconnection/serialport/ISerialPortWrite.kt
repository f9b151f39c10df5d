/*
 * Write side of a serial port: commands go out as bytes or text, and the port can be released.
 */
package com.zenretra.facesdk.icidconnection.serialport

import com.zenretra.facesdk.icidconnection.iccard.IRelease

interface ISerialPortWrite : IRelease {

    /**
     * 向串口下发指令
     */
    fun writeByteArray(byteArray: ByteArray): Boolean

    /**
     * 向串口下发指令
     */
    fun writeString(content: String): Boolean

}
