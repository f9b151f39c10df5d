package com.zenretra.facesdk.icidconnection.wiegand

import com.zenretra.facesdk.icidconnection.iccard.IRelease

/**
 * Sends raw bytes or a string out over Wiegand with a per-call Wiegand type, and reports success
 * as a Boolean.
 */
interface IWiegandWrite : IRelease {
    fun writeByteArray(byteArray: ByteArray, wiegandType: Int): Boolean
    fun writeString(content: String, wiegandType: Int): Boolean
}
