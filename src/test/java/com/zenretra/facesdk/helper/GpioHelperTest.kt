/*
 * Tests how GpioHelper drives the door relay and the red, green and white LEDs on different
 * boards, with ShadowBuild setting the board's hardware name. Each test calls helper methods, then
 * reads the resulting pin states from the GPIO object held by FaceSdkApplication. A fake
 * docking-station ILed records every call the helper makes on it. Alert blinking runs on timers,
 * so tick() moves the clock forward and runs both loopers. The helper and the GPIO object are
 * shared by all tests, so each loop iteration resets them with ledDismiss(false), and tearDown
 * resets them again.
 */
package com.zenretra.facesdk.helper

import android.os.Looper
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.config.FaceSdkConfig
import com.zenretra.facesdk.constants.ESConstants
import com.zenretra.facesdk.handler.HandlerThreadHelper
import com.zenretra.facesdk.helper.led.ILed
import com.zenretra.facesdk.other.usb.reopenUsb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GpioHelperTest {
    /**
     * Every assertion reads the relay and LED states from this object after the helper has acted.
     */
    private val gpio = FaceSdkApplication.GPIO
    /**
     * The same singleton is used by every test and loop iteration, which is why state is reset
     * before each board and in tearDown.
     */
    private val helper = GpioHelper.getInstance()
    /**
     * Holds, in call order, one string per call made on the docking-station LED, such as "green"
     * or "close true".
     */
    private val led = mutableListOf<String>()

    @Before
    fun setUp() {
        FaceSdkApplication.instance().init(FaceSdkConfig(false, RuntimeEnvironment.getApplication()))
        // Swaps in a fake LED so the tests can assert on the order of calls; tearDown sets it back
        // to null.
        helper.ledDockingStation = object : ILed {
            override fun openGreen() { led += "green" }
            override fun openRed() { led += "red" }
            override fun closeLED(isOpenWhiteLed: Boolean) { led += "close $isOpenWhiteLed" }
            override fun changeWhiteLEDStatus(isOpen: Boolean) { led += "white $isOpen" }
        }
    }

    @After
    fun tearDown() {
        // ledDismiss(false) switches the relay and all LEDs off, as the last assertion of the
        // alert test shows, so the next test starts from all false.
        helper.ledDismiss(false)
        helper.ledDockingStation = null
    }

    /** relay, red, green, white */
    private fun states() = listOf(gpio.relayStatus, gpio.redLEDStatus, gpio.greenLEDStatus, gpio.whiteLEDStatus)

    /**
     * Moves the Robolectric clock 150 ms forward, then runs what is due on the helper's
     * handler-thread looper and then on the main looper; in the alert test one tick flips the
     * blinking red LED once.
     */
    private fun tick() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(150))
        shadowOf(HandlerThreadHelper.getInstance().handler.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun doorAndPassStatusOnBothBoards() {
        // The same sequence runs on both boards; the only difference is whether white stays on
        // after setPassStatus (onlyWhite is true for rk3568).
        for (board in listOf("rk3568", "rk3399")) {
            ShadowBuild.setHardware(board)
            // Clears the pins and the recorded calls, because the loop runs twice against the same
            // singleton.
            helper.ledDismiss(false)
            led.clear()
            val onlyWhite = board == "rk3568"
            helper.setWhiteLedStatus(true)
            helper.openDoor()
            // With white switched on, openDoor sets the relay, leaves red and green off and keeps
            // white on, on both boards.
            assertEquals(listOf(true, false, false, true), states())
            helper.closeDoor()
            assertEquals(false, gpio.relayStatus)
            helper.setPassStatus(true)
            // setPassStatus(true) switches the relay back on and lights green; white stays on only
            // on rk3568, so rk3399 expects [true, false, true, false].
            assertEquals(board, listOf(true, false, true, onlyWhite), states())
            helper.setPassStatus(false)
            // setPassStatus(false) drops the relay and lights red instead of green.
            assertEquals(board, listOf(false, true, false, onlyWhite), states())
            // The fake sees exactly three calls: the white switch, then green, then red; openDoor
            // and closeDoor make no docking-station call.
            assertEquals(listOf("white true", "green", "red"), led)
        }
    }

    @Test
    fun alertBlinksRedUntilDismissed() {
        // Covers rk3568 and one non-rk board, because the white LED behaves differently during the
        // blink.
        for (board in listOf("rk3568", "goldfish")) {
            ShadowBuild.setHardware(board)
            helper.ledDismiss(false)
            led.clear()
            val onlyWhite = board == "rk3568"
            helper.openDoor()
            helper.showAlert(true)
            // Two blink periods of two ticks each; red toggles every tick, white mirrors red on
            // rk3568 and is the opposite of red on the other board.
            repeat(2) {
                assertEquals(board, listOf(true, onlyWhite), listOf(gpio.redLEDStatus, gpio.whiteLEDStatus))
                tick()
                assertEquals(board, listOf(false, !onlyWhite), listOf(gpio.redLEDStatus, gpio.whiteLEDStatus))
                tick()
            }
            helper.openDoor()
            // ledDismiss(true, false) ends the alert with white on, and the fake receives
            // closeLED(true); the two extra ticks check that no pending blink timer flips any pin
            // back.
            helper.ledDismiss(true, false)
            tick(); tick()
            assertEquals(board, listOf(true, false, false, true), states())
            assertEquals("close true", led.last())
            helper.ledDismiss(false)
            // ledDismiss(false) turns everything off, including the relay that openDoor had set.
            assertEquals(listOf(false, false, false, false), states())
        }
    }

    @Test
    fun infraredLightOnlyOnNonRkBoards() {
        // On the non-rk board the infrared pin follows the call: 1 for on, 0 for off.
        ShadowBuild.setHardware("goldfish")
        helper.setInfraredLightStatus(true)
        assertEquals(1, gpio.getValue(GpioHelper.INFRARED_LIGHT_INDEX))
        helper.setInfraredLightStatus(false)
        assertEquals(0, gpio.getValue(GpioHelper.INFRARED_LIGHT_INDEX))
        // On rk3399 the call leaves the pin at the 0 written in the previous step.
        ShadowBuild.setHardware("rk3399")
        helper.setInfraredLightStatus(true)
        assertEquals(0, gpio.getValue(GpioHelper.INFRARED_LIGHT_INDEX))
    }

    @Test
    fun reopenUsbCutsAndRestoresPowerAndBroadcasts() {
        // Counts the earlier writes so that only the writes made by the two reopenUsb calls are
        // compared.
        val before = gpio.writes.size
        reopenUsb()
        reopenUsb(false)
        // Each call writes 0 then 1 to index 4, cutting and restoring power whether or not the
        // argument is given.
        assertEquals(listOf("4=0", "4=1", "4=0", "4=1"), gpio.writes.drop(before))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Only one ACTION_REOPEN_USB broadcast is recorded across both calls, so one of the two
        // calls sends none.
        assertEquals(listOf(ESConstants.ACTION_REOPEN_USB), app.broadcastIntents.map { it.action })
    }
}
