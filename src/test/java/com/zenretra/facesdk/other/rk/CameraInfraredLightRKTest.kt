/*
 * Tests that CameraInfraredLightRK switches and reads a USB camera's infrared light through
 * control transfers on the connection it is given. The fake connection Light records each transfer
 * and keeps the last byte written, so reads answer with it. Setting its result to -1 makes every
 * transfer fail.
 */
package com.zenretra.facesdk.other.rk

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import com.zenretra.facesdk.testsupport.usbDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraInfraredLightRKTest {

    /** The camera's light: keeps the state written, answers reads with it; -1 fails every transfer. */
    private class Light(device: UsbDevice, var result: Int = 2) : UsbDeviceConnection(device) {
        var state: Byte = 0
        /**
         * Each transfer as requestType, request, value, index and length, followed by the buffer
         * bytes as passed in.
         */
        val sent = mutableListOf<List<Int>>()

        override fun controlTransfer(
            requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int
        ): Int {
            // The buffer is logged before the fake writes into it, so a logged read shows the
            // bytes the caller passed, not the answer.
            sent += listOf(requestType, request, value, index, length) + buffer!!.map { it.toInt() }
            if (result < 0) return result
            // 0xA1 is a class request from device to host, so it is answered with the stored
            // state; any other request type is treated as a set and stores buffer[0].
            if (requestType == 0xA1) buffer[0] = state else state = buffer[0]
            return result
        }
    }

    @Test
    fun lightIsSwitchedAndReadThroughClassControlTransfers() {
        val device = usbDevice(0x2207, 1, "RK Camera")
        val light = Light(device)
        val rk = CameraInfraredLightRK(device, light)

        assertTrue(rk.openInfraredLight())
        // read returns the stored byte, which is 2 after opening.
        assertEquals(2, rk.read())
        assertTrue(rk.closeInfraredLight())
        assertEquals(0, rk.read())
        // Sets use type 0x21, request 0x01, value 0x0100 and index 0x0200 with two bytes; reads
        // use 0xA1 and 0x81 and pass a buffer of -1, 0.
        val write = listOf(0x21, 0x01, 0x0100, 0x0200, 2)
        val read = listOf(0xA1, 0x81, 0x0100, 0x0200, 2, -1, 0)
        // Opening writes 2; closing writes 1 and then 0, so the final read returns 0.
        assertEquals(
            listOf(write + listOf(2, 0), read, write + listOf(1, 0), write + listOf(0, 0), read),
            light.sent
        )

        // When every transfer fails, open and close return false and read gives
        // INFRARED_LIGHT_INVALID_STATE.
        light.result = -1
        assertFalse(rk.openInfraredLight())
        assertFalse(rk.closeInfraredLight())
        assertEquals(CameraInfraredLightRK.INFRARED_LIGHT_INVALID_STATE, rk.read())
    }
}
