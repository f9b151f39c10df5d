/*
 * Robolectric tests that run the Fingerprint singleton against a fake module on a pseudo-terminal
 * at the TTL port path. play records each command packet as hex and writes scripted reply packets.
 * Listener states go into events as "action msg result" strings, and results go in as objects.
 * result() moves states into states until the first non-string arrives. The tests cover the
 * enrolment script, matching against stored templates, template edits, test() and release.
 */
package com.zenretra.facesdk.fingerprint

import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.config.FaceSdkConfig
import com.zenretra.facesdk.fingerprint.bean.FingerprintMatchResult
import com.zenretra.facesdk.fingerprint.listener.OnFingerprintEntryListener
import com.zenretra.facesdk.fingerprint.listener.OnFingerprintMatchListener
import com.zenretra.facesdk.icidconnection.serialport.ESSerialPort
import com.zenretra.facesdk.testsupport.SocatPty
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread

/**
 * Expected command packets, compared as upper-case hex against what play records.
 */
private const val CMD = "EF01FFFFFFFF01"
private const val GET = CMD + "0003010005"
private const val GEN1 = CMD + "000402010008"
private const val GEN2 = CMD + "000402020009"
private const val REG = CMD + "0003050009"
private const val UP = CMD + "00040801000E"
private const val BAUD = CMD + "00050E040C0024"
/**
 * A holds 200 bytes of the values 0 to 199. B keeps A's second half and sets its first 100 bytes
 * to 9.
 */
private val A = ByteArray(200) { it.toByte() }
private val B = A.copyOf().also { it.fill(9, 0, 100) } // half of A: scores 50 against it

private fun ByteArray.hex() = joinToString("") { "%02X".format(it) }

/**
 * Builds a packet: six fixed bytes, then the flag, a two-byte length of data plus 2 (the high byte
 * is always 0), the data, and a big-endian 16-bit sum of flag, length and data. For example,
 * ack(0) is EF 01 FF FF FF FF 07 00 03 00 00 0A.
 */
private fun pkt(flag: Int, data: ByteArray): ByteArray {
    val body = byteArrayOf(flag.toByte(), 0, (data.size + 2).toByte()) + data
    val sum = body.sumOf { it.toInt() and 0xFF }
    return byteArrayOf(0xEF.toByte(), 1, -1, -1, -1, -1) + body + byteArrayOf((sum shr 8).toByte(), sum.toByte())
}

private fun ack(code: Int) = listOf(pkt(7, byteArrayOf(code.toByte())))

/** UpChar's answer: ack 0, then the template in 128-byte data packets, the last flagged 08. */
private fun upload(t: ByteArray) = ack(0) + t.toList().chunked(128).let { c ->
    c.mapIndexed { i, d -> pkt(if (i == c.lastIndex) 8 else 2, d.toByteArray()) }
}

@RunWith(RobolectricTestRunner::class)
class FingerprintTest {
    private val fp = Fingerprint.instance()
    private var pty: SocatPty? = null
    private val commands = LinkedBlockingQueue<String>()
    private val events = LinkedBlockingQueue<Any>()
    private val fingers = LinkedBlockingQueue<ByteArray>()
    private val states = mutableListOf<String>()
    /**
     * Written on the listener's thread and read by the test thread.
     */
    @Volatile private var worker: Thread? = null

    @Before
    fun setUp() {
        FaceSdkApplication.instance().init(FaceSdkConfig(false, RuntimeEnvironment.getApplication()))
    }

    @After
    fun tearDown() {
        fp.release()
        pty?.close()
    }

    /** Plays the module at the TTL port: records each command packet (hex) and sends [answer]'s packets. */
    private fun play(answer: (String) -> List<ByteArray>) {
        val p = SocatPty(ESSerialPort.getTTlPort()).also { pty = it }
        thread(isDaemon = true) {
            // The loop ends silently when a read fails, for example after the pty closes or no
            // command arrives for 60 s.
            runCatching {
                while (true) {
                    // Byte 8 of a packet holds the number of bytes still to come. For example, a
                    // packet whose byte 8 is 3 is read as 9 + 3 bytes.
                    val head = p.read(9, 60_000)
                    val cmd = (head + p.read(head[8].toInt())).hex()
                    commands.add(cmd)
                    answer(cmd).forEach(p::write)
                }
            }
        }
        // init runs only after the fake module is listening.
        fp.init()
    }

    /** A module whose sensor reads the fingers queued in [fingers], one per GetImage. */
    private fun startMatching(templates: HashMap<String, ByteArray>) {
        // GET takes the next queued finger and acks 2 when the queue is empty. UP then uploads
        // that same finger as the read template, and any other command acks 0.
        var finger: ByteArray? = null
        play {
            when (it) {
                GET -> ack(if (fingers.poll().also { f -> finger = f } == null) 2 else 0)
                UP -> upload(finger!!)
                else -> ack(0)
            }
        }
        fp.setMatchTemplate(templates)
        fp.startMatch(object : OnFingerprintMatchListener {
            override fun onUpdateState(action: Int, msg: String, result: Int) {
                // Records the thread delivering states, so the release test can wait for it to
                // finish.
                worker = Thread.currentThread()
                events.add("$action $msg $result")
            }

            override fun onMatchComplete(result: List<FingerprintMatchResult>) {
                events.add(result.single())
            }
        })
    }

    /** The next callback that is not a state, within 10 s; the states before it go to [states]. */
    private fun result(): Any? {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // States are collected until a result arrives. The method returns null if none arrives
            // within 10 s.
            val e = events.poll(100, MILLISECONDS) ?: continue
            if (e !is String) return e
            states += e
        }
        return null
    }

    private fun match(finger: ByteArray) = fingers.add(finger).let { result() }

    private fun portOpenCount() = File("/proc/self/fd").listFiles()!!.count {
        runCatching { it.canonicalPath }.getOrNull() == File(ESSerialPort.getTTlPort()).canonicalPath
    }

    @Test
    fun enrolmentTakesTwoPressesAndRestartsAfterAFailedMerge() {
        // One press: a read and the first generate, five empty reads, then a read and the second
        // generate. A REG acked 10 makes the module restart the whole sequence. The second REG
        // acked 0 leads to the upload of A.
        val press = listOf(GET to ack(0), GEN1 to ack(0)) + List(5) { GET to ack(2) } +
            listOf(GET to ack(0), GEN2 to ack(0))
        val script = press + (REG to ack(10)) + press + (REG to ack(0)) + (UP to upload(A))
        val replies = LinkedBlockingQueue(script.map { it.second })
        // Replies are used strictly in script order. After the script runs out, commands get no
        // reply.
        play { replies.poll() ?: emptyList() }
        fp.startEntry(true, object : OnFingerprintEntryListener {
            override fun onUpdateState(action: Int, msg: String, result: Int) {
                events.add("$action $msg $result")
            }

            override fun onExtractSuccess(fingerprint: ByteArray) {
                events.add(fingerprint)
            }
        })
        val template = result()

        // In the expected states, the five empty reads between the two presses appear as a single
        // state.
        val one = listOf("1 请抬起手指 0", "3 特征值生成成功 0", "1 请再次放下手指 102", "1 请抬起手指 0", "3 特征值生成成功 0")
        assertEquals(
            one + "4 指纹模版合成失败，请确保两次按下的手指是同一只 10" + one + "4 指纹模版合成成功 0",
            states
        )
        assertArrayEquals(A, template as ByteArray?)
        // The commands sent must match the script's order exactly, with nothing extra.
        assertEquals(script.map { it.first }, commands.toList())
    }

    @Test
    fun matchReportsTheBestStoredTemplateAndAMissingFinger() {
        startMatching(hashMapOf("a" to A, "b" to B))
        // The first read happens while no finger is queued, so the first event is the
        // missing-finger state.
        assertEquals("1 未感应到指纹 2", events.poll(10, SECONDS))
        // B scores 100 against itself and 50 against A, so the best match is "b".
        assertEquals(FingerprintMatchResult(100, "b", B), match(B))
    }

    @Test
    fun templateCallsChangeWhatTheNextMatchSees() {
        startMatching(hashMapOf("a" to A))
        // Templates added after startMatch are used by the next match.
        fp.addFingerprintTemplate("b", B)
        assertEquals(FingerprintMatchResult(100, "b", B), match(B))
        assertSame(B, fp.deleteFingerprintTemplate("b"))
        // With only A stored, B falls back to A's score of 50.
        assertEquals(FingerprintMatchResult(50, "a", A), match(B))
        fp.clearFingerprintTemplate()
        // With no templates, the result is the default FingerprintMatchResult.
        assertEquals(FingerprintMatchResult(), match(B))
    }

    @Test
    fun testSetsTheBaudRateAndReleaseStopsTheLoopAndClosesThePort() {
        startMatching(hashMapOf())
        fp.test()
        assertTrue(BAUD in commands)
        // Waits for the loop to report a state, so the port is open before it is counted.
        events.poll(10, SECONDS)
        assertEquals(1, portOpenCount())

        fp.release()
        // release must end the matching thread within 5 s and leave no open descriptor on the TTL
        // port.
        worker!!.join(5000)
        assertFalse(worker!!.isAlive)
        assertEquals(0, portOpenCount())
    }
}
