/*
 * Adapts the app-wide Wiegand device to the read and write interfaces. Incoming reads are turned
 * into a hex card number and handed on together with the raw bytes and the Wiegand type, while
 * writes and release go straight to the device.
 */
package com.zenretra.facesdk.icidconnection.wiegand

import com.zenretra.face.basesystem.wiegand.IWiegandCallback
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.icidconnection.iccard.IReadCardCallback
import com.zenretra.facesdk.icidconnection.iccard.ReadCardResult
import com.zenretra.facesdk.utils.log.sysPrint

class ESWiegand : IESWiegand {
    override fun startRead(readCardCallback: IReadCardCallback): Boolean {
        FaceSdkApplication.wiegand.startRead(object : IWiegandCallback {
            override fun onData(byteArray: ByteArray?, wiegandType: Int) {
                // A null array produces no callback at all; startRead still returns true.
                if (byteArray != null) {
                    var result = ""
                    try {
                        var value: Long
                        // Bytes are read big-endian, and each is masked to 0..255 so signed bytes
                        // count as positive: for [0x01, 0xA2], value starts at 0x01, then becomes
                        // 0x01*0x100+0xA2 = 0x1A2. More than eight bytes wrap the Long.
                        value = 0x00FFL and byteArray[0].toLong()
                        // 拼数据
                        for (i in 1 until byteArray.size) {
                            value = value * 0x100 + (0x00FFL and byteArray[i].toLong())
                        }
                        // The hex is lowercase with no leading zeros, so the example gives "1a2".
                        // An empty array throws on byteArray[0], which leaves result empty while
                        // the callback still fires.
                        result = value.toString(16)
                    } catch (e: Exception) {
                        e.sysPrint()
                    }
                    readCardCallback.onReadResult(
                        result = ReadCardResult(
                            cardNumber = result,
                            data = byteArray,
                            type = wiegandType,
                        )
                    )
                }
            }

        })
        return true
    }

    override fun release() {
        FaceSdkApplication.wiegand.relase()
    }

    override fun writeByteArray(byteArray: ByteArray, wiegandType: Int): Boolean {
        return FaceSdkApplication.wiegand.writeByteArray(byteArray, wiegandType)
    }

    override fun writeString(content: String, wiegandType: Int): Boolean {
        return FaceSdkApplication.wiegand.writeString(content, wiegandType)
    }

}
