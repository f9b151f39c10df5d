/*
 * Tests DetectTemperaturePresenter against a pseudo-terminal on which the test plays the
 * temperature module. Frames are A5, a command byte, a 16-bit payload length, the payload and a
 * one-byte sum. detect() runs detectBodyTemperature on a worker thread while the test reads each
 * request and writes a reply or lets the timeout fire. The presenter's timers are moved to the
 * main looper, so runTimer() steps retries and timeouts one at a time. The listener logs each
 * event, and await() polls that log and the worker's state.
 */
package com.zenretra.facesdk.temperature

import android.os.Handler
import android.os.Looper
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.config.FaceSdkConfig
import com.zenretra.facesdk.handler.HandlerThreadHelper
import com.zenretra.facesdk.temperature.DetectTemperaturePresenter.Companion.BODY_TEMPERATURE_ABNORMAL
import com.zenretra.facesdk.temperature.DetectTemperaturePresenter.Companion.BODY_TEMPERATURE_FUZZY_CALIBRATION
import com.zenretra.facesdk.temperature.DetectTemperaturePresenter.Companion.BODY_TEMPERATURE_HIGH
import com.zenretra.facesdk.temperature.DetectTemperaturePresenter.Companion.BODY_TEMPERATURE_LOW
import com.zenretra.facesdk.temperature.DetectTemperaturePresenter.Companion.BODY_TEMPERATURE_NORMAL
import com.zenretra.facesdk.temperature.DetectTemperaturePresenter.Companion.BODY_TEMPERATURE_READ_FAILED
import com.zenretra.facesdk.temperature.bean.PreliminaryScreeningInfo
import com.zenretra.facesdk.temperature.bean.TemperatureConfig
import com.zenretra.facesdk.temperature.bean.TemperatureDetectConfig
import com.zenretra.facesdk.temperature.bean.TemperatureDetectResult
import com.zenretra.facesdk.temperature.listener.ITemperatureDetectListener
import com.zenretra.facesdk.temperature.thermalimaging.ThermalImageData
import com.zenretra.facesdk.testsupport.SocatPty
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DetectTemperaturePresenterTest {
    /**
     * The pty link that the presenter opens as its serial port.
     */
    private val port = "/dev/ttyTEMP0"
    /**
     * Written from the presenter's threads and read by the test thread, so it must be safe for
     * concurrent use.
     */
    private val log = CopyOnWriteArrayList<String>()
    private val listener = object : ITemperatureDetectListener {
        override fun onThermalImageData(data: ThermalImageData) {
            log += "image ${data.width}x${data.height} ${data.ambientTemperature} ${data.temperatures.toList()}"
        }
        override fun onTemperature(ambientTemperature: Float) { log += "ambient $ambientTemperature" }
        override fun onReflectivityChange(reflectivity: Int) { log += "reflectivity $reflectivity" }
        override fun onFailure(failureType: Int, msg: String) { log += "failure $failureType" }
        override fun onPreliminaryScreeningInfoChange(continuousAlarmsCount: Int, lastTemperature: Float, lastDetectTime: Long) {
            log += "info $continuousAlarmsCount $lastTemperature"
        }
    }
    private lateinit var pty: SocatPty
    private lateinit var config: TemperatureConfig
    private lateinit var presenter: DetectTemperaturePresenter
    private val timers = HandlerThreadHelper.getInstance()
    /**
     * Kept so tearDown can restore the handler, because setUp swaps it on the shared helper.
     */
    private val ownHandler = timers.handler
    private val main get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        FaceSdkApplication.instance().init(FaceSdkConfig(false, app))
        pty = SocatPty(port)
        config = TemperatureConfig(TemperatureDetectConfig(app, 0, port), PreliminaryScreeningInfo())
        // Body readings get +0.5 °C and ambient readings -1.2 °C, so an ambient 25.00 is logged as
        // 23.8.
        config.temperatureDetectConfig.correctionValue = 0.5f
        config.temperatureDetectConfig.ambientTemperatureCorrectionValue = -1.2f
        presenter = DetectTemperaturePresenter(config, listener)
        presenter.start()
        // The library's timers (retries, reply timeout) go to the main looper, so the test runs
        // them one at a time.
        timers.handler = Handler(Looper.getMainLooper())
    }

    @After
    fun tearDown() {
        presenter.release()
        timers.handler = ownHandler
        pty.close()
    }

    private fun await(done: () -> Boolean) {
        // Polls every 5 ms for up to 5 s of real time and fails with the log in the message.
        val deadline = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out; log: $log" }
            Thread.sleep(5)
        }
    }

    /** Runs the next timer the library set: a retry or the reply timeout. */
    private fun runTimer() {
        // Waits until the library has queued a task on the main looper, then runs just that one
        // task.
        await { main.nextScheduledTaskTime != Duration.ZERO }
        main.runOneTask()
    }

    private fun frame(cmd: Int, payload: ByteArray): ByteArray {
        // The length goes out high byte first, and the last byte is the low byte of the sum of all
        // bytes before it; an empty command-1 request is A5 01 00 00 A6.
        val head = byteArrayOf(0xA5.toByte(), cmd.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()) + payload
        return head + head.sum().toByte()
    }

    /** A 2x2 reply: ambient 25.00 °C, hottest pixel [hottest] in 0.01 °C. */
    private fun reading(hottest: Int): ByteArray {
        // The payload is ambient in 0.01 °C as a short, width and height one byte each, then four
        // pixels as shorts: 2 + 1 + 1 + 8 = 12 bytes.
        val payload = ByteBuffer.allocate(12).putShort(2500).put(2).put(2)
        listOf(2000, hottest, -500, 1000).forEach { payload.putShort(it.toShort()) }
        return frame(1, payload.array())
    }

    /** Runs detectBodyTemperature on a worker while playing the module: one request per reply, null = no answer. */
    private fun detect(vararg replies: ByteArray?): TemperatureDetectResult? {
        val result = LinkedBlockingQueue<Any>()
        // A null result is queued as Unit because the queue rejects null; the cast at the end
        // turns it back into null.
        val worker = thread { result.put(presenter.detectBodyTemperature(false) ?: Unit) }
        replies.forEachIndexed { i, reply ->
            if (i > 0) runTimer()
            // Each request is the 5-byte empty command-1 frame.
            assertArrayEquals(frame(1, ByteArray(0)), pty.read(5))
            // A reply is written only once the worker is in a timed wait for it.
            await { worker.state == Thread.State.TIMED_WAITING }
            // With no reply, running the timer fires the reply timeout.
            if (reply == null) runTimer() else {
                // Counts the ambient entries before replying, so the wait ends once this reply has
                // been parsed.
                val answered = log.count { it.startsWith("ambient") }
                pty.write(reply)
                await { log.count { it.startsWith("ambient") } > answered }
            }
        }
        return result.poll(5, TimeUnit.SECONDS) as? TemperatureDetectResult
    }

    private fun assertNormal(result: TemperatureDetectResult?) {
        assertEquals(BODY_TEMPERATURE_NORMAL, result!!.bodyTemperatureState)
        // 36.00 + 0.5 correction = 36.5, which falls inside the accepted range.
        assertTrue("${result.bodyTemperature}", result.bodyTemperature in 36.3f..36.7f)
    }

    @Test
    fun accurateModeGradesTheHottestPixelAfterRetries() {
        // stray bytes and a false header before the frame are skipped
        assertNormal(detect(byteArrayOf(0x33, 0xA5.toByte()) + reading(3600)))
        assertEquals(listOf("image 2x2 25.0 [20.0, 36.0, -5.0, 10.0]", "ambient 23.8"), log)
        // Out-of-range readings take four requests: 37.50 + 0.5 = 38.0 is abnormal, 43.50 + 0.5 =
        // 44.0 is high, and 31.00 + 0.5 = 31.5 is low.
        assertEquals(TemperatureDetectResult(BODY_TEMPERATURE_ABNORMAL, 38f), detect(*Array(4) { reading(3750) }))
        assertEquals(TemperatureDetectResult(BODY_TEMPERATURE_HIGH, 44f), detect(*Array(4) { reading(4350) }))
        assertEquals(TemperatureDetectResult(BODY_TEMPERATURE_LOW, 31.5f), detect(*Array(4) { reading(3100) }))
    }

    @Test
    fun noAnswerFailsUnlessNoMeasureFailedAndAPortThatWillNotOpenIsReported() {
        // No answer gives READ_FAILED with -1 and a timeout failure in the log.
        assertEquals(TemperatureDetectResult(BODY_TEMPERATURE_READ_FAILED, -1f), detect(null))
        assertEquals(listOf("failure ${TemperatureHelper.FAILURE_TYPE_TIMEOUT}"), log)
        config.isNoMeasureFailed = true
        // With isNoMeasureFailed set, the result is normal even though the test answers no
        // request.
        assertNormal(detect())
        log.clear()
        // A port path that does not exist makes start report FAILURE_TYPE_OPEN_PORT before it
        // returns.
        val missing = TemperatureDetectConfig(RuntimeEnvironment.getApplication(), 0, "/tmp/facesdk-no-such-port")
        DetectTemperaturePresenter(TemperatureConfig(missing, PreliminaryScreeningInfo()), listener).start()
        assertEquals(listOf("failure ${TemperatureHelper.FAILURE_TYPE_OPEN_PORT}"), log)
    }

    @Test
    fun preliminaryScreeningStoresTheFirstReadingAndAlarmsOnAJump() {
        config.temperatureDetectConfig.isPreliminaryScreening = true
        // In screening mode the first reading, 29.50 + 0.5 = 30.0, is stored with count 0, while
        // the result is still graded normal at about 36.5.
        assertNormal(detect(reading(2950)))
        assertEquals("info 0 30.0", log.last())
        // six alarms in a row were saved by the host; 45.0 is 15 above the stored 30.0
        config.preliminaryScreeningInfo.continuousAlarmsCount = 6
        // 45.0 is abnormal here; the count rises from 6 to 7 and the stored 30.0 stays.
        assertEquals(BODY_TEMPERATURE_ABNORMAL, detect(*Array(4) { reading(4450) })!!.bodyTemperatureState)
        assertEquals("info 7 30.0", log.last())
        // The next jump gives FUZZY_CALIBRATION, resets the count to 0 and stores 45.0.
        val fuzzy = detect(*Array(4) { reading(4450) })!!
        assertEquals(BODY_TEMPERATURE_FUZZY_CALIBRATION, fuzzy.bodyTemperatureState)
        assertEquals("info 0 45.0", log.last())
        // after 30 minutes the stored reading no longer counts
        config.preliminaryScreeningInfo.lastDetectTime -= DetectTemperaturePresenter.PRELIMINARY_SCREENING_RESET_CYCLE
        // With the stored reading expired, 59.50 + 0.5 = 60.0 is stored afresh and graded normal
        // after one request.
        assertNormal(detect(reading(5950)))
        assertEquals("info 0 60.0", log.last())
    }

    @Test
    fun reflectivityIsAcknowledgedByTheModule() {
        presenter.setReflectivity(200)
        // Command 2 carries the reflectivity as one byte (200 = C8), which makes a 6-byte frame.
        val request = frame(2, byteArrayOf(200.toByte()))
        assertArrayEquals(request, pty.read(6))
        // Echoing the request back is what the presenter takes as the module's acknowledgement.
        pty.write(request)
        await { "reflectivity 200" in log }
    }

    @Test
    fun celsiusAndFahrenheitConvert() {
        // 36.5 × 9/5 + 32 = 97.7, and the reverse conversion gives 36.5 back.
        assertEquals(97.7f, getFahrenheitByCelsius(36.5f))
        assertEquals(36.5f, getCelsiusByFahrenheit(97.7f))
    }
}
