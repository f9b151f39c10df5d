/*
 * Tests ESWeigandManager against the Wiegand port object held by FaceSdkApplication. A swipe on
 * that port reaches the read callback as a ReadCardResult. Writes are recorded together with their
 * bit types. The test then checks that the port is released only when neither a read nor a write
 * still holds it, or when releaseAll is called.
 */
package com.zenretra.facesdk.icidconnection.wiegand

import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.config.FaceSdkConfig
import com.zenretra.facesdk.icidconnection.iccard.IReadCardCallback
import com.zenretra.facesdk.icidconnection.iccard.ReadCardResult
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ESWeigandManagerTest {
    /**
     * The test swipes cards into this port object and reads back what was written, the write types
     * and the released flag.
     */
    private val port = FaceSdkApplication.wiegand
    /**
     * A singleton shared across tests, so tearDown releases everything.
     */
    private val manager = ESWeigandManager.instance()

    @Before
    fun setUp() {
        FaceSdkApplication.instance().init(FaceSdkConfig(false, RuntimeEnvironment.getApplication()))
    }

    @After
    fun tearDown() {
        manager.releaseAll()
    }

    @Test
    fun readsWritesAndReleasesThePortWhenBothSidesAreDone() {
        val results = mutableListOf<ReadCardResult>()
        val callback = object : IReadCardCallback {
            override fun onReadResult(result: ReadCardResult) { results += result }
        }
        assertTrue(manager.getCardRead().startRead(callback))
        val card = byteArrayOf(0x00, 0xAB.toByte(), 0x0F, 0xFF.toByte())
        port.swipe(card, 34)
        // The number is the bytes as lowercase hex without leading zeros (00 AB 0F FF gives
        // "ab0fff"), together with the raw bytes and type 34.
        assertEquals(listOf(ReadCardResult("ab0fff", card, 34)), results)

        val writer = manager.getWiegandWrite()
        assertTrue(writer.writeByteArray(byteArrayOf(1, 2, 3), 26))
        assertTrue(writer.writeString("42", 34))
        // Each write is stored with its type: 26 for the byte array and 34 for the string.
        assertArrayEquals(byteArrayOf(1, 2, 3), port.written.takeLast(2)[0])
        assertArrayEquals("42".toByteArray(), port.written.last())
        assertEquals(listOf(26, 34), port.writtenTypes.takeLast(2))

        // Releasing only the read keeps the port open, because the writer still holds it.
        manager.releaseRead()
        assertFalse(port.isReleased)
        manager.releaseWrite()
        assertTrue(port.isReleased)
        manager.getCardRead().startRead(callback)
        manager.getWiegandWrite()
        manager.releaseWrite()
        // The restarted reader still holds the port after releaseWrite; releaseAll frees it
        // anyway.
        assertFalse(port.isReleased)
        manager.releaseAll()
        assertTrue(port.isReleased)
    }
}
