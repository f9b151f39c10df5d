/*
 * Tests serial card reading and writing against a pseudo-terminal (SocatPty) that stands in for
 * the RS232 or RS485 port. The test writes reader frames to the pty, and the manager's callback
 * puts card numbers or failure codes into one queue. sends() pairs each frame with the report it
 * must produce. Sector reading checks the request the manager writes back before answering it. A
 * further test drives MySerial directly with the deprecated read mode. sharesOnePort counts the
 * process's descriptors on the pty to show that one reader and one writer share a single port that
 * closes only once both are released.
 */
package com.zenretra.facesdk.icidconnection.serialport

import android.app.Activity
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.config.FaceSdkConfig
import com.zenretra.facesdk.icidconnection.iccard.ICardRead
import com.zenretra.facesdk.icidconnection.iccard.IReadCardCallback
import com.zenretra.facesdk.icidconnection.iccard.ReadCardResult
import com.zenretra.facesdk.icidconnection.idcard.IDCardModuleType
import com.zenretra.facesdk.icidconnection.idcard.idCardModuleType
import com.zenretra.facesdk.icidconnection.serialport.bean.CardSectorInfo
import com.zenretra.facesdk.testsupport.SocatPty
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.evlanex.serial.ISerialDataCallback
import org.evlanex.serial.MySerial
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SerialPortManagerTest {

    /** Card numbers (String) and failure codes (Int), in the order the reader reported them. */
    private val reports = LinkedBlockingQueue<Any>()
    /**
     * Card numbers go in as String and failures as Int, so one queue keeps both in the order they
     * happened.
     */
    private val callback = object : IReadCardCallback {
        override fun onReadResult(result: ReadCardResult) = reports.put(result.cardNumber)
        override fun onReadFailure(code: Int, msg: String) = reports.put(code)
    }
    /**
     * A getter, so each use asks SerialPortManager.instance() afresh instead of keeping one
     * instance.
     */
    private val manager get() = SerialPortManager.instance()
    /**
     * Built lazily, so only tests that pass an activity create one.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).get() }

    /**
     * Parses space-separated hex, for example "0D 0A" into the bytes 13 and 10.
     */
    private fun hex(text: String) = text.split(" ").map { it.toInt(16).toByte() }.toByteArray()

    /** The device sends [frame]; the reader's next report must be [expected]. */
    private fun SocatPty.sends(frame: String, expected: Any) {
        write(hex(frame))
        assertEquals(expected, reports.poll(5, TimeUnit.SECONDS))
    }

    /** How many descriptors this JVM holds open on the port. */
    private fun SocatPty.openCount() = File("/proc/self/fd").listFiles()!!
        .count { runCatching { it.canonicalPath }.getOrNull() == File(link).canonicalPath }

    /**
     * Reads exactly as many bytes as the expected frame and compares them.
     */
    private fun SocatPty.receives(frame: String) = assertArrayEquals(hex(frame), read(hex(frame).size))

    @Before
    fun setUp() {
        // The module type is global and other tests change it, so it is reset before the port is
        // used.
        idCardModuleType = IDCardModuleType.MODULE_TYPE_NOT_EXIST
        FaceSdkApplication.instance().init(FaceSdkConfig(false, RuntimeEnvironment.getApplication()))
    }

    @After
    fun tearDown() {
        // Both singletons are released so the next test opens its port again.
        SerialPortManager.instance().releaseAll()
        SerialPort485Manager.instance().releaseAll()
    }

    @Test
    fun cardNumberFramesReachTheCallback() = SocatPty(ESSerialPort.getRS232Port()).use { device ->
        assertTrue(manager.getCardRead(activity).startRead(callback))
        // 02 … 0D 0A 03 carries the number as ASCII (30 30 41 31 … spells "00A1B2C3"); a 20 00 00
        // frame carries binary bytes, where the number is the payload without its first byte for
        // length 05 and without its first four bytes for length 08 or 0C.
        device.sends("02 30 30 41 31 42 32 43 33 0D 0A 03", "00A1B2C3")
        device.sends("20 00 00 05 04 A1 B2 C3 D4 5E 03", "A1B2C3D4")
        device.sends("20 00 00 08 01 02 03 04 A1 B2 C3 D4 5E 03", "A1B2C3D4")
        device.sends("20 00 00 0C 01 02 03 04 A1 B2 C3 D4 E5 F6 07 18 5E 03", "A1B2C3D4E5F60718")
        // a reader error status, a length the reader never sends, a frame shorter than its length,
        // an unknown header
        device.sends("20 00 01 05 04 A1 B2 C3 D4 5E 03", 20)
        device.sends("20 00 00 06 04 A1 B2 C3 D4 5E 03", 20)
        device.sends("20 00 00 0C 01 02 03 04 A1 B2 C3", 20)
        device.sends("55 30 30 41 31 42 32 43 33 0D 0A 03", 20)
    }

    @Test
    fun aCardMakesTheLibraryReadTheSector() = SocatPty(ESSerialPort.getRS232Port()).use { device ->
        assertTrue(manager.getCardRead(CardSectorInfo(true, 2, 1, "FFFFFFFFFFFF")).startRead(callback))
        // Plays one card: sends its number frame, checks the request written back, then sends the
        // reply and checks the report.
        fun card(reply: String, expected: Any) {
            device.write(hex("20 00 00 05 04 A1 B2 C3 D4 5E 03"))
            // block 2*4+1 = 09; ECC = inverted XOR of 00 22 08 00 FF.. 09 = DC
            device.receives("20 00 22 08 00 FF FF FF FF FF FF 09 DC 03")
            device.sends(reply, expected)
        }
        // A status 00 reply with 16 data bytes is reported as those bytes in hex.
        card("20 00 22 11 00 00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF 5E 03",
            "00112233445566778899AABBCCDDEEFF")
        // Non-zero reply status maps to failure codes: 01 to 04 give 11 to 14, and 7F gives 10.
        for ((status, code) in listOf("01" to 11, "02" to 12, "03" to 13, "04" to 14, "7F" to 10)) {
            card("20 00 22 01 $status 5E 03", code)
        }
        // a sector reply nobody asked for is no card number
        device.sends("20 00 22 11 00 00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF 5E 03", 20)
        // Releasing lets the next getCardRead take new sector info.
        manager.releaseAll()

        // sector info that is not usable: the card number itself comes back
        manager.getCardRead(CardSectorInfo(true, 2, 1, "")).startRead(callback)
        // No sector request is written back, and the card number is reported directly.
        device.sends("20 00 00 05 04 A1 B2 C3 D4 5E 03", "A1B2C3D4")
    }

    @Test
    fun deprecatedReadGathersAFrameArrivingInPiecesAtTheCallbacksOffset() = SocatPty(ESSerialPort.getRS232Port()).use {
        val frames = LinkedBlockingQueue<String>()
        // Frames are 4 bytes, and a short read is retried up to 5 times at 100 ms apart, so a
        // frame that arrives in pieces is gathered.
        val serial = MySerial.Builder().apply {
            isUseDeprecatedMethod = true
            frameDataLength = 4
            rereadCount = 5
            rereadInterval = 100
            callback = object : ISerialDataCallback {
                override fun onData(data: ByteArray?, offset: Int, len: Int): Int {
                    frames.put(String(data!!, offset, len))
                    // The returned 100 is the offset where the next frame is placed, as the later
                    // comment in the test shows.
                    return 100
                }
            }
        }.build()
        assertTrue(serial.openPort())
        try {
            it.write("ABCD".toByteArray())
            assertEquals("ABCD", frames.poll(5, TimeUnit.SECONDS))
            // the next frame goes in at offset 100, its second piece after the first
            it.write("EF".toByteArray())
            // The 30 ms gap makes the second frame arrive in two pieces.
            Thread.sleep(30)
            it.write("GH".toByteArray())
            assertEquals("EFGH", frames.poll(5, TimeUnit.SECONDS))
        } finally {
            // The port is closed even if an assertion fails, so the pty is not left open.
            serial.closePort()
        }
    }

    /** Reader and writer share one port that writes byte for byte and closes after both released. */
    private fun SocatPty.sharesOnePort(
        read: () -> ICardRead, write: () -> ISerialPortWrite,
        releaseRead: () -> Unit, releaseWrite: () -> Unit, releaseAll: () -> Unit,
    ) {
        assertTrue(read().startRead(callback))
        val writer = write()
        // Reading and writing hold a single descriptor on the port.
        assertEquals(1, openCount())
        assertTrue(writer.writeString("Hi卡"))
        // Strings go out as UTF-8: "Hi" is 48 69 and 卡 is E5 8D A1.
        receives("48 69 E5 8D A1")
        assertTrue(writer.writeByteArray(hex("00 FF 80 7F")))
        receives("00 FF 80 7F")
        sends("02 30 30 41 31 42 32 43 33 0D 0A 03", "00A1B2C3")

        // After the read is released the writer keeps the port open; releasing the writer as well
        // closes it, and later writes return false.
        releaseRead()
        assertTrue(writer.writeString("1"))
        receives("31")
        releaseWrite()
        assertEquals(0, openCount())
        assertFalse(writer.writeString("2"))
        assertFalse(writer.writeByteArray(hex("32")))

        val again = write()
        assertNotSame(writer, again)
        // A new writer is a new object, and the reader fetched next is that same object.
        assertSame(again, read())
        // releaseWrite alone no longer closes the port, because the object fetched as a reader
        // still holds it.
        releaseWrite()
        assertTrue(again.writeString("3"))
        receives("33")
        assertEquals(1, openCount())
        // releaseAll closes the port whatever is still held.
        releaseAll()
        assertEquals(0, openCount())
        assertFalse(again.writeString("4"))
    }

    @Test
    fun serialPortManagerSharesOnePortAndReopensIt() = SocatPty(ESSerialPort.getRS232Port()).use {
        // The RS232 port through SerialPortManager, whose getters take the activity.
        it.sharesOnePort({ manager.getCardRead(activity) }, { manager.getSerialPortWrite(activity) },
            manager::releaseRead, manager::releaseWrite, manager::releaseAll)
    }

    @Test
    fun serialPort485ManagerWorksOnItsOwnPort() = SocatPty(ESSerialPort.getRS485PortRK()).use {
        // The RS485 manager uses its own port and its getters take no activity.
        val m = SerialPort485Manager.instance()
        it.sharesOnePort({ m.cardRead }, { m.serialPortWrite }, m::releaseRead, m::releaseWrite, m::releaseAll)
    }
}
