/*
 * Builds USB device descriptors, registers them with Robolectric's USB manager, and runs socat to
 * create a linked pty pair so a test can act as a serial device. SocatPty's constructor waits
 * until socat has created both ptys and only then opens the peer end. The test then exchanges
 * bytes with the library through read and write, and close shuts the streams and stops socat.
 */
package com.zenretra.facesdk.testsupport

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/** A USB device as the board would list it. */
fun usbDevice(vendorId: Int, productId: Int, productName: String?, name: String = "/dev/bus/usb/001/00$productId"): UsbDevice =
    UsbDevice.Builder(
        name, vendorId, productId, 0, 0, 0, "maker", productName, "1.0",
        arrayOf<UsbConfiguration>(), "serial", false, false, false, false, false
    ).build(object : IUsbSerialReader.Stub() {
        // Gives the same serial whatever package name asks for it.
        override fun getSerial(packageName: String?) = "serial"
    })

/** Attaches the device to Robolectric's USB manager (with permission). */
fun attachUsb(device: UsbDevice) {
    val usbManager = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
    // The true flag grants permission, so the library can open the device without a permission
    // prompt.
    shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
}

/**
 * A linked pty pair made by socat: the library opens [link]; the test plays the device on the far
 * end through [input] / [output].
 */
class SocatPty(val link: String) : AutoCloseable {
    /**
     * For example, link "/tmp/ttyA" gives peer "/tmp/facesdk-peer-ttyA".
     */
    private val peer = "/tmp/facesdk-peer-" + File(link).name
    private val process: Process
    val input: FileInputStream
    val output: FileOutputStream

    init {
        // Deletes leftover links from an earlier run before socat creates new ones.
        File(link).delete()
        File(peer).delete()
        process = ProcessBuilder(
            "socat", "-d", "-d", "pty,raw,echo=0,link=$link", "pty,raw,echo=0,link=$peer"
        ).redirectErrorStream(true).start()
        val log = process.inputStream.bufferedReader()
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Running out of log lines means socat exited before it printed its ready line.
            val line = log.readLine() ?: error("socat ended before it was ready")
            if (line.contains("starting data transfer loop")) break
            check(System.currentTimeMillis() < deadline) { "socat not ready" }
        }
        // Keeps reading socat's log after startup, so a full output pipe cannot stall socat.
        Thread { runCatching { log.forEachLine { } } }.apply { isDaemon = true }.start()
        output = FileOutputStream(peer)
        input = FileInputStream(peer)
    }

    /** Reads exactly [count] bytes the library sent, or fails after [timeoutMs]. */
    fun read(count: Int, timeoutMs: Long = 5000): ByteArray {
        val result = ByteArray(count)
        var got = 0
        val deadline = System.currentTimeMillis() + timeoutMs
        while (got < count) {
            check(System.currentTimeMillis() < deadline) { "only $got of $count bytes arrived" }
            // Reads only bytes that have already arrived, so the loop never blocks and the
            // deadline can still fire.
            if (input.available() > 0) {
                // A read may return fewer bytes than asked; with count 4, a first read of 3 leaves
                // 1 for the next pass.
                got += input.read(result, got, count - got)
            } else {
                Thread.sleep(5)
            }
        }
        return result
    }

    fun write(bytes: ByteArray) {
        output.write(bytes)
        output.flush()
    }

    override fun close() {
        // Each close failure is ignored, so socat is still stopped.
        runCatching { input.close() }
        runCatching { output.close() }
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
