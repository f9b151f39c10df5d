/*
 * Tests how IDCardManager picks an ID-card reader from the USB device attached at start: a USB
 * reader (IDCardRead), the CH340 ID/IC module (IDICReadImpl, whose IC side is read through
 * SerialPortManager) or an eID reader (EIDCardRead). Fake libraries (HsUsbHepler, M53Helper,
 * EidReader) are fed cards with putCard. The single callback pushes every outcome into one queue,
 * and next() waits up to 5 s for the next item. start() attaches the device, initialises the SDK
 * and asks for a reader. idle() and send() drive the main looper and USB attach or detach
 * broadcasts. The detected module type is global, so setUp and tearDown reset it along with the
 * fakes, the serial singleton, the USB pin and the camera flag.
 */
package com.zenretra.facesdk.icidconnection.idic

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.byyj.byyj.M53Helper
import com.byyj.byyj.beans.IdCardBean
import com.eidsdk.EidCard
import com.eidsdk.EidReader
import com.huashi.otg.sdk.HSIDCardInfo
import com.huashi.otg.sdk.HsUsbHepler
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.camera.CameraSizeHelper
import com.zenretra.facesdk.config.FaceSdkConfig
import com.zenretra.facesdk.constants.ESConstants
import com.zenretra.facesdk.handler.HandlerThreadHelper
import com.zenretra.facesdk.helper.GpioHelper
import com.zenretra.facesdk.icidconnection.eid.EIDCardRead
import com.zenretra.facesdk.icidconnection.iccard.IReadCardCallback
import com.zenretra.facesdk.icidconnection.iccard.ReadCardResult
import com.zenretra.facesdk.icidconnection.idcard.FixedHsOtgApi
import com.zenretra.facesdk.icidconnection.idcard.IDCardInfo
import com.zenretra.facesdk.icidconnection.idcard.IDCardModuleType
import com.zenretra.facesdk.icidconnection.idcard.IDCardRead
import com.zenretra.facesdk.icidconnection.idcard.IIDCardRead
import com.zenretra.facesdk.icidconnection.idcard.IReadIDCardCallback
import com.zenretra.facesdk.icidconnection.idcard.idCardModuleType
import com.zenretra.facesdk.icidconnection.serialport.SerialPortManager
import com.zenretra.facesdk.testsupport.attachUsb
import com.zenretra.facesdk.testsupport.usbDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IDCardManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    private val manager = IDCardManager()
    private val photo = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    /**
     * The CH340 vendor and product ids; with this name the manager picks the ID/IC module, but the
     * same ids named "CH340 Serial" are not recognised (see the last test).
     */
    private val ch340 = usbDevice(6790, 29987, "USB2.0-Serial")
    /**
     * One queue for all callbacks and receivers keeps order and shows absence; it holds strings
     * for init and broadcast actions, Int failure codes, and IDCardInfo or ReadCardResult for
     * reads.
     */
    private val events = LinkedBlockingQueue<Any>()
    /**
     * One object serves both the ID-card and IC-card callbacks; a null ID result is queued as
     * "none" because LinkedBlockingQueue rejects null.
     */
    private val cb = object : IReadIDCardCallback, IReadCardCallback {
        override fun onInitSuccess(samId: String) = events.put("init $samId")
        override fun onReadFailure(code: Int, msg: String) = events.put(code)
        override fun onReadResult(result: IDCardInfo?) = events.put(result ?: "none")
        override fun onReadResult(result: ReadCardResult) = events.put(result)
    }

    @Before
    fun setUp() {
        // The module type is decided only while it is NOT_EXIST (see
        // moduleTypeIsDetectedOnceAtStart), so each test resets it to get a fresh detection.
        idCardModuleType = IDCardModuleType.MODULE_TYPE_NOT_EXIST
    }

    @After
    fun tearDown() {
        // Releases the readers and ports and drops the SerialPortManager singleton so the next
        // test builds a new one. It also clears every fake card, makes the eID service reachable
        // again, sets the USB pin back to -1 so the power-cycle check starts from a known value,
        // and clears the USB camera flag.
        manager.releaseReadIDCard()
        SerialPortManager.instance().releaseAll()
        SerialPortManager.INSTANCE = null
        idCardModuleType = IDCardModuleType.MODULE_TYPE_NOT_EXIST
        HsUsbHepler.removeCard()
        M53Helper.removeCard()
        EidReader.removeCard()
        EidReader.setServiceReachable(true)
        FaceSdkApplication.GPIO.setValue(GpioHelper.USB_INDEX, -1)
        CameraSizeHelper.getInstance().hasUsbCamera = false
    }

    /**
     * The device is attached before the SDK is initialised and a reader is requested, since which
     * reader comes back depends on what is attached.
     */
    private fun start(device: UsbDevice): IIDCardRead? {
        attachUsb(device)
        FaceSdkApplication.instance().init(FaceSdkConfig(false, app))
        return manager.getIDCardRead(activity)
    }

    /**
     * A null return means no event arrived within 5 s.
     */
    private fun next(): Any? = events.poll(5, TimeUnit.SECONDS)

    /**
     * Runs the main-looper tasks that fall due within the given milliseconds of fake time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Broadcasts an attach or detach for the device and runs the main looper right away, so
     * receivers handle it before the next step.
     */
    private fun send(action: String, device: UsbDevice) {
        app.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))
        idle(0)
    }

    /**
     * Seconds since the epoch at local midnight of a yyyyMMdd date, the unit IDCardInfo uses;
     * HSIDCardInfo's birthDay is in milliseconds, hence the times 1000 below.
     */
    private fun secs(date: String) = SimpleDateFormat("yyyyMMdd").parse(date)!!.time / 1000

    @Test
    fun usbReaderInitsReadsTheTextBlockSkipsTheCardWithoutPhotoLicenceAndRestartsOnReplug() {
        val reader = usbDevice(1024, 50010, "ID Reader")
        val read = start(reader) as IDCardRead
        read.startReadIDCard(cb)
        // Six seconds of main-looper time plus a drain of the handler thread are what bring the
        // reader's init to onInitSuccess.
        idle(6000)
        shadowOf(HandlerThreadHelper.getInstance().handler.looper).idle()
        assertEquals("init 0000-00000000-0000000000-0000000000", next())

        // Fixed-width text fields: name 15, sex code 1, nation code 2, birth date 8, address 35,
        // id number 18, authority 15, and two dates of 8 each. That is 110 characters, padded to
        // 128 and encoded as UTF-16LE (256 bytes), then followed by 1024 zero bytes.
        val fields = listOf("张三" to 15, "1" to 1, "01" to 2, "19900102" to 8, "北京市东城区" to 35,
            "110101199001020011" to 18, "东城分局" to 15, "20200115" to 8, "20300115" to 8)
        HsUsbHepler.putCard(fields.joinToString("") { it.first.padEnd(it.second) }.padEnd(128)
            .toByteArray(Charsets.UTF_16LE), ByteArray(1024))
        // Drives the same API directly to check how the block decodes; each call returns 1 on
        // success.
        val api = FixedHsOtgApi(Handler(Looper.getMainLooper()), app)
        val info = HSIDCardInfo()
        assertEquals(1, api.init())
        assertEquals(1, api.Authenticate(200, 200))
        assertEquals(1, api.ReadCard(info, 200, 1300))
        // Sex code 1 decodes to 男 and nation code 01 to 汉; the validity dates come back dotted and
        // the birth date as a Date.
        assertEquals(listOf("张三", "男", "汉", secs("19900102") * 1000, "北京市东城区", "110101199001020011", "东城分局",
            "2020.01.15", "2030.01.15"), listOf(info.peopleName, info.sex, info.people, info.birthDay.time, info.addr,
            info.idCard, info.department, info.strartDate, info.endDate))
        // A non-zero Unpack result on the zero-filled data goes with the polling loop skipping the
        // card below.
        assertNotEquals(0, api.Unpack(app.cacheDir.path, info.getwltdata()))
        api.unInit()
        // The polling loop skips the card (no photo without the licence) and goes on.
        assertNull(events.poll(1, TimeUnit.SECONDS))
        // The reader's polling thread is still alive: at least one thread has an IDCardRead frame
        // on its stack.
        assertTrue(Thread.getAllStackTraces().keys.any { t ->
            t.stackTrace.any { it.className.startsWith(IDCardRead::class.java.name) } })

        // After an unplug and replug the reader starts again and reports init a second time.
        shadowOf(usb).removeUsbDevice(reader)
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, reader)
        attachUsb(reader)
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, reader)
        assertEquals("init 0000-00000000-0000000000-0000000000", next())
    }

    @Test
    fun usbReaderThatFailsToOpenBesideAUsbCameraReportsCode1() {
        // A device with vendor 1 and product 1 named "Keyboard" cannot be opened as a reader; the
        // camera flag is set after start but before reading begins, and the failure arrives as
        // FAILURE_CODE_INIT_FAILURE.
        val read = start(usbDevice(1, 1, "Keyboard"))!!
        CameraSizeHelper.getInstance().hasUsbCamera = true
        read.startReadIDCard(cb)
        idle(6000)
        shadowOf(HandlerThreadHelper.getInstance().handler.looper).idle()
        assertEquals(IReadIDCardCallback.FAILURE_CODE_INIT_FAILURE, next())
    }

    /**
     * Builds a fake M53 result: "C", "J", or any other type as "I"; each type fills its own field
     * group with fixed values and the shared photo.
     */
    private fun bean(type: String, name: String) = IdCardBean().apply {
        idType = type
        when (type) {
            "C" -> C_IdCard = IdCardBean.CIdCard().apply {
                c_Name = name; C_IdCardBitmap = photo; C_Gender = "男"; c_National = "汉"; c_Address = "北京"
                C_Born = "19900102"; c_IdNumber = "110101199001020011"; C_IssuingAuthority = "东城分局"
                c_StartTime = "20200115"; c_EndTime = "20300115"
            }
            "J" -> j_idCard = IdCardBean.JIdCard().apply {
                j_Name = name; j_IdCardBitmap = photo; j_Gender = "女"; j_Address = "香港"; J_Born = "19850304"
                j_IdNumber = "810000198503040022"; j_IssuingAuthority = "公安部"; J_StartTime = "20190101"; j_EndTime = "20240101"
            }
            else -> I_idCard = IdCardBean.IIdCard().apply {
                I_CName = name; i_IdCardBitmap = photo; I_Gender = "男"; I_National = "USA"; i_Born = "19800506"
                I_IdNumber = "USA110080050601"; i_StartTime = "20180101"; i_EndTime = "20280101"
            }
        }
    }

    @Test
    fun idIcModuleDeliversEachIdCardType() {
        val read = start(ch340) as IDICReadImpl
        read.startReadIDCard(cb)
        idle(1000)
        M53Helper.putIdCard(bean("C", "张三"))
        // IDCardInfo takes name, "ID000001", photo, sex, nation, address, birth, id number,
        // authority, then the end date before the start date.
        assertEquals(IDCardInfo("张三", "ID000001", photo, "男", "汉", "北京", secs("19900102"), "110101199001020011",
            "东城分局", secs("20300115"), secs("20200115")), next())
        M53Helper.putIdCard(bean("J", "陈美"))
        // The J card has no nation, so that field arrives as an empty string.
        assertEquals(IDCardInfo("陈美", "ID000001", photo, "女", "", "香港", secs("19850304"), "810000198503040022",
            "公安部", secs("20240101"), secs("20190101")), next())
        M53Helper.putIdCard(bean("I", "JOHN"))
        assertEquals(IDCardInfo("JOHN", "ID000001", photo, "男", "USA", "", secs("19800506"), "USA110080050601",
            "", secs("20280101"), secs("20180101")), next())
    }

    @Test
    fun idIcModuleDeliversAnIcCardOncePerTwoSecondsWithoutLeadingZeros() {
        // The IC reader comes from SerialPortManager but runs on the module the manager opened for
        // the CH340 device.
        start(ch340)
        SerialPortManager.instance().getCardRead(activity).startRead(cb)
        idle(1000)
        // Leading zeros are dropped: "000012AB" is reported as "12AB".
        M53Helper.putIcCard("000012AB")
        assertEquals(ReadCardResult("12AB"), next())
        // The same card is reported again while it stays on the reader, and only after more than
        // 1.8 s.
        val first = System.nanoTime()
        assertEquals(ReadCardResult("12AB"), next())
        assertTrue(System.nanoTime() - first > 1_800_000_000)

        // plugged out and in again while reading: the reopened module is polled by one loop
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, ch340)
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, ch340)
        idle(1000)
        Thread.sleep(200)
        // Exactly one thread has a readIC lambda frame on its stack after the replug, so reopening
        // did not start a second poller.
        assertEquals(1, Thread.getAllStackTraces().keys.count { t ->
            t.stackTrace.any { it.methodName.startsWith("readIC\$lambda") } })
        M53Helper.putIcCard("000034CD")
        assertEquals(ReadCardResult("34CD"), next())
    }

    @Test
    fun idIcModuleCombinesIdAndIcReadingAndFallsBackWhenOneStops() {
        // ID and IC reading share one module; IC card "0001" arrives as "1", then the ID card
        // arrives.
        start(ch340)!!.startReadIDCard(cb)
        SerialPortManager.instance().getCardRead(activity).startRead(cb)
        idle(1000)
        M53Helper.putIcCard("0001")
        assertEquals(ReadCardResult("1"), next())
        M53Helper.putIdCard(bean("C", "张三"))
        assertEquals("张三", (next() as IDCardInfo).username)
        M53Helper.removeCard()
        // Releasing the IC read leaves ID reading running; removeCard before each putIdCard clears
        // the previous card.
        SerialPortManager.instance().releaseRead()
        M53Helper.putIdCard(bean("J", "陈美"))
        assertEquals("陈美", (next() as IDCardInfo).username)
        M53Helper.removeCard()
        SerialPortManager.instance().getCardRead(activity).startRead(cb)
        // Releasing ID reading in turn leaves IC reading running.
        manager.releaseReadIDCard()
        M53Helper.putIcCard("0003")
        assertEquals(ReadCardResult("3"), next())
    }

    @Test
    fun idIcModuleFailedOpenPowerCyclesUsbThenReportsCode1AfterReplugOrAtOnceWithAUsbCamera() {
        val read = start(ch340)!!
        // The CH340 device is removed before any read, so the open that startReadIDCard attempts
        // fails.
        shadowOf(usb).removeUsbDevice(ch340)
        // unplugged before any read started: nothing to close
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, ch340)
        // Routes the USB reopen broadcast into the same events queue.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = events.put(intent.action!!)
        }, IntentFilter(ESConstants.ACTION_REOPEN_USB))
        read.startReadIDCard(cb)
        val deadline = System.nanoTime() + 5_000_000_000
        // Runs the main looper until the broadcast arrives, failing after 5 s of real time.
        while (events.isEmpty()) assertTrue(System.nanoTime() < deadline).also { idle(0) }
        assertEquals(ESConstants.ACTION_REOPEN_USB, events.poll())
        // The failed open power-cycles USB and leaves the USB pin at ACTIVE_HIGH instead of the -1
        // set in tearDown.
        assertEquals(GpioHelper.ACTIVE_HIGH, FaceSdkApplication.GPIO.getValue(GpioHelper.USB_INDEX))
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, ch340)
        // With a USB camera present, a failed open reports the code at once; events then holds
        // only that code, with no reopen broadcast.
        CameraSizeHelper.getInstance().hasUsbCamera = true
        read.startReadIDCard(cb)
        Thread.sleep(300)
        idle(0)
        assertEquals(listOf<Any>(IReadIDCardCallback.FAILURE_CODE_INIT_FAILURE), events.toList())
        events.clear()
        // Another unplug and replug brings another FAILURE_CODE_INIT_FAILURE.
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, ch340)
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, ch340)
        assertEquals(IReadIDCardCallback.FAILURE_CODE_INIT_FAILURE, next())
    }

    @Test
    fun eidModuleDeliversACardAndReportsAnUnreachableService() {
        // Vendor 0x1234 and product 0x5678 named "eID Reader" select the eID module, which reports
        // its own reader id on init.
        val read = start(usbDevice(0x1234, 0x5678, "eID Reader")) as EIDCardRead
        read.startReadIDCard(cb)
        assertEquals("init EID-000000000001", next())
        EidReader.putCard(EidCard("王五", "110101199001020011", "男", "汉", "北京", "19900102", "东城分局",
            "20200115", "20300115", photo))
        // The eID result also carries the reader id as the last IDCardInfo field.
        assertEquals(IDCardInfo("王五", "ID000001", photo, "男", "汉", "北京", secs("19900102"), "110101199001020011",
            "东城分局", secs("20300115"), secs("20200115"), "EID-000000000001"), next())
        // With the service unreachable, the next card reports FAILURE_EID_CODE_NETWORK_ERROR
        // instead of a result.
        EidReader.setServiceReachable(false)
        EidReader.putCard(EidCard("赵六", "1", "男", "汉", "", "", "", "", "", null))
        assertEquals(IReadIDCardCallback.FAILURE_EID_CODE_NETWORK_ERROR, next())
    }

    @Test
    fun moduleTypeIsDetectedOnceAtStart() {
        // The CH340 ids named "CH340 Serial" leave the type NOT_EXIST and the eID reader sets EID;
        // the later ch340 start keeps EID because detection runs only while the type is NOT_EXIST.
        start(usbDevice(6790, 29987, "CH340 Serial"))
        assertEquals(IDCardModuleType.MODULE_TYPE_NOT_EXIST, idCardModuleType)
        start(usbDevice(0x1234, 0x5678, "eID Reader"))
        assertEquals(IDCardModuleType.MODULE_TYPE_EID, idCardModuleType)
        start(ch340)
        assertEquals(IDCardModuleType.MODULE_TYPE_EID, idCardModuleType)
    }
}
