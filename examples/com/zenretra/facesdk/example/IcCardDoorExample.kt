/*
 * Runs a host app's card-to-door path under Robolectric. It initialises the SDK and opens a
 * SocatPty on the default RS232 port name. It starts card reading with a callback that queues each
 * result, writes one framed card into the pty and waits for the result. It then opens the door
 * relay, releases the serial ports and checks the card number.
 */
package com.zenretra.facesdk.example

import android.app.Activity
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.config.FaceSdkConfig
import com.zenretra.facesdk.helper.GpioHelper
import com.zenretra.facesdk.icidconnection.iccard.IReadCardCallback
import com.zenretra.facesdk.icidconnection.iccard.ReadCardResult
import com.zenretra.facesdk.icidconnection.serialport.ESSerialPort
import com.zenretra.facesdk.icidconnection.serialport.SerialPortManager
import com.zenretra.facesdk.testsupport.SocatPty
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * What a host app does: start the SDK, read one IC card from the reader on the default serial
 * port (played here on a socat pty), open the door.
 */
@RunWith(RobolectricTestRunner::class)
class IcCardDoorExample {

    @Test
    fun readOneCardAndOpenTheDoor() {
        // Must come first: config is lateinit and globalApplication() reads it, and init also runs
        // the USB scan.
        FaceSdkApplication.instance().init(FaceSdkConfig(true, RuntimeEnvironment.getApplication()))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // use closes the pty when the block ends, even when the assertion throws.
        SocatPty(ESSerialPort.getRS232Port()).use { reader ->
            val cards = LinkedBlockingQueue<ReadCardResult>()
            // The callback may run on another thread, so the blocking queue carries the result
            // back to the test thread.
            SerialPortManager.instance().getCardRead(activity).startRead(object : IReadCardCallback {
                override fun onReadResult(result: ReadCardResult) {
                    cards.put(result)
                }
            })
            // 02, the card number as eight ASCII digits, then the trailer
            reader.write(byteArrayOf(0x02) + "00A1B2C3".toByteArray() + byteArrayOf(0x0D, 0x0A, 0x03))

            // poll gives null after 10 s with no card, hence the safe calls below; the assertion
            // then fails with null.
            val card = cards.poll(10, TimeUnit.SECONDS)
            println("card number: ${card?.cardNumber}")
            GpioHelper.getInstance().openDoor()
            println("door open: ${FaceSdkApplication.GPIO.relayStatus}")
            // Ports are released before the assertion, so a failed check does not leave them open.
            SerialPortManager.instance().releaseAll()

            assertEquals("00A1B2C3", card?.cardNumber)
        }
    }
}
