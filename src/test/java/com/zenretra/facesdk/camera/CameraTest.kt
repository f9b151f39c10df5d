/*
 * Robolectric tests for built-in and USB cameras. One shared callback pushes preview frames and
 * "open"/"error" events into blocking queues, so assertions can wait for deliveries from other
 * threads. Each test registers its own cleanup, which tearDown runs. Shadow cameras are reached
 * through the private mCamera field by reflection. Timeouts are driven by idling the main looper
 * and the HandlerThreadHelper looper instead of real waiting.
 */
package com.zenretra.facesdk.camera

import android.app.Activity
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.util.Size
import android.view.TextureView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.jiangdg.usbcamera.UVCCameraHelperNew
import com.serenegiant.usb.widget.UVCCameraTextureView
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.camera.listener.ICameraCallback
import com.zenretra.facesdk.camera.usbcamera.CommonUsbCamera
import com.zenretra.facesdk.camera.usbcamera.UsbCameraCore
import com.zenretra.facesdk.config.FaceSdkConfig
import com.zenretra.facesdk.handler.HandlerThreadHelper
import com.zenretra.facesdk.testsupport.DeviceShadowCamera
import com.zenretra.facesdk.testsupport.usbDevice
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reading this lifecycle throws. The tests call onCreate and onStart directly, so any access
     * to it would fail the test.
     */
    private val owner = object : LifecycleOwner {
        override val lifecycle: Lifecycle get() = error("unused")
    }
    private val frames = LinkedBlockingQueue<ByteArray>()
    private val events = LinkedBlockingQueue<String>()
    private val callback = object : ICameraCallback {
        override fun onCameraPreview(data: ByteArray) = frames.put(data)
        override fun onCameraOpenSuccess() = events.put("open")
        override fun onCameraError() = events.put("error")
    }
    private val cleanUp = mutableListOf<() -> Unit>()
    /**
     * UVCCameraHelperNew is a shared instance, so devices attached in a test are detached again in
     * its cleanup.
     */
    private val uvc = UVCCameraHelperNew.getInstance()

    @Before
    fun setUp() = FaceSdkApplication.instance().init(FaceSdkConfig(false, app))

    @After
    fun tearDown() = cleanUp.forEach { it() }

    /**
     * Each frame is 8 bytes filled with n, so frames can be told apart in assertions.
     */
    private fun frame(n: Int) = ByteArray(8) { n.toByte() }

    /**
     * Reads the private mCamera field of any camera object. It is null once the camera is closed
     * or released.
     */
    private fun Any.camera() = javaClass.getDeclaredField("mCamera").let {
        it.isAccessible = true
        it.get(this) as Camera?
    }

    /**
     * Fires the shadow camera's preview callback as if the hardware had produced frame n.
     */
    private fun Any.preview(n: Int) = shadowOf(camera()).invokePreviewCallback(frame(n))

    /** The surface a hardware-drawn TextureView hands its listener. */
    private fun TextureView.makeAvailable() {
        // A Robolectric TextureView has no hardware surface, so one is set and the listener is
        // called with 640x480.
        setSurfaceTexture(SurfaceTexture(0))
        surfaceTextureListener!!.onSurfaceTextureAvailable(surfaceTexture!!, 640, 480)
    }

    /** getCaptureData on a worker; [deliver] runs once it waits. */
    private fun capture(get: () -> ByteArray?, deliver: () -> Unit): ByteArray? {
        val result = LinkedBlockingQueue<Any>()
        // A LinkedBlockingQueue cannot hold null, so a null result is stored as Unit and mapped
        // back to null by the as? cast below.
        val worker = thread { result.put(get() ?: Unit) }
        val deadline = System.currentTimeMillis() + 5000
        // Waits until the worker is blocked in a timed wait inside getCaptureData, so the frame is
        // delivered after the capture starts. It fails after 5 s instead of hanging.
        while (worker.state != Thread.State.TIMED_WAITING) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(1)
        }
        deliver()
        return result.poll(5, SECONDS) as? ByteArray
    }

    private fun assertFrames(vararg n: Int) =
        n.forEach { assertArrayEquals(frame(it), frames.poll(5, SECONDS)) }

    private fun elapse(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Advances the main looper by ms, then runs whatever those tasks posted to the handler
        // thread.
        shadowOf(HandlerThreadHelper.getInstance().handler.looper).idle()
    }

    @Test
    fun builtInCameraPreviewsCapturesSwitchesAndClosesWithItsSurface() {
        val view = TextureView(app)
        // Default parameters open camera id 0, and the 320x240 request must reach the preview
        // size.
        val camera = CommonCamera(view, callback, OpenCameraParams(width = 320, height = 240))
        cleanUp += camera::releaseCamera
        camera.onCreate(owner)
        view.makeAvailable()

        val vl = camera.camera()!!
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        assertEquals(Size(320, 240), vl.parameters.previewSize.let { Size(it.width, it.height) })
        assertTrue(shadowOf(vl).isPreviewing)
        camera.preview(1)
        camera.preview(2)
        assertFrames(1, 2)
        assertEquals(listOf("open"), events.toList())
        assertArrayEquals(frame(3), capture({ camera.getCaptureData(5000) }) { camera.preview(3) })
        // With no new frame within 50 ms, getCaptureData returns null.
        assertNull(camera.getCaptureData(50))

        // Switching to IR releases the visible-light camera and opens id 1 on the same surface.
        camera.switchCamera(OpenCameraParams(CameraType.CAMERA_TYPE_IR))
        assertTrue(shadowOf(vl).isReleased)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        val ir = camera.camera()!!
        assertTrue(shadowOf(ir).isPreviewing)

        // Destroying the surface releases the camera and clears mCamera.
        view.surfaceTextureListener!!.onSurfaceTextureDestroyed(view.surfaceTexture!!)
        assertTrue(shadowOf(ir).isReleased)
        assertNull(camera.camera())
    }

    @Test
    fun missingFramesReopenTheCameraUpToTheMaxThenReportAnError() {
        val view = TextureView(app)
        // At most 2 reopens. A 100 ms gap after a frame triggers a reopen, and a reopened camera
        // gets 300 ms to deliver.
        val params = OpenCameraParams(
            cameraMaxReopenCount = 2, cameraPreviewCallbackTimeout = 100, openCameraTimeout = 300
        )
        val camera = CommonCamera(view, callback, params)
        cleanUp += camera::releaseCamera
        camera.onCreate(owner)
        view.makeAvailable()
        val opened = mutableListOf(camera.camera()!!)
        camera.preview(1)

        // the frame armed the preview timeout, each reopen the open timeout
        for (ms in listOf(100L, 300L)) {
            elapse(ms)
            assertTrue(shadowOf(opened.last()).isReleased)
            opened += camera.camera()!!
            assertTrue(shadowOf(opened.last()).isPreviewing)
        }
        // Three distinct cameras: the first plus two reopens.
        assertEquals(3, opened.toSet().size)
        assertEquals(listOf("open"), events.toList())
        // With the reopen limit reached, the next missed timeout reports one error and keeps the
        // last camera instead of reopening.
        elapse(300)
        assertEquals(listOf("open", "error"), events.toList())
        assertSame(opened.last(), camera.camera())
    }

    @Test
    fun aCameraWhosePreviewSizeIsRefusedIsReleased() {
        // OPENED is cleared so that only this test's opens are counted.
        DeviceShadowCamera.OPENED.clear()
        val view = TextureView(app)
        val camera = CommonCamera(view, callback, OpenCameraParams(width = 1920, height = 1080))
        cleanUp += camera::releaseCamera
        camera.onCreate(owner)
        view.makeAvailable()
        assertNull(camera.camera())

        val params = CameraSizeHelper.getInstance().getIROpenParams()
        params.width = 1920
        // The size parameters come from a shared CameraSizeHelper instance, so the width is put
        // back to 640 for later tests.
        cleanUp += { params.width = 640 }
        val ir = CommonCameraManager.getIRCameraManager()
        ir.openCamera()
        assertNull(ir.camera())
        // Two opens: one by CommonCamera and one by the IR manager. Both were refused and
        // released.
        assertEquals(2, DeviceShadowCamera.OPENED.size)
        assertTrue(DeviceShadowCamera.OPENED.all { shadowOf(it).isReleased })
    }

    @Test
    fun managersOpenTheirOwnCameraAndPreviewOnceTheSurfaceIsAvailable() {
        val vl = CommonCameraManager.getVLCameraManager()
        val ir = CommonCameraManager.getIRCameraManager()
        cleanUp += listOf(vl::releaseCamera, ir::releaseCamera)
        // Each manager getter returns the same instance on every call.
        assertSame(vl, CommonCameraManager.getVLCameraManager())
        assertSame(ir, CommonCameraManager.getIRCameraManager())
        ir.openCamera()
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        vl.openCamera()
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())

        val view = TextureView(app)
        vl.startPreview(view, callback)
        // The camera is open, but preview waits until the view's surface is available.
        assertFalse(shadowOf(vl.camera()).isPreviewing)
        view.makeAvailable()
        assertTrue(shadowOf(vl.camera()).isPreviewing)
        vl.preview(1)
        assertFrames(1)
        assertEquals(listOf("open"), events.toList())
        assertArrayEquals(frame(2), capture({ vl.getCaptureData(5000) }) { vl.preview(2) })

        val camera = vl.camera()!!
        // closeCamera releases the camera and clears the field.
        vl.closeCamera()
        assertTrue(shadowOf(camera).isReleased)
        assertNull(vl.camera())
    }

    @Test
    fun transformFitsTheRotatedPreviewToTheView() {
        val view = TextureView(app)
        CameraTransformHelper.transform(view, OpenCameraParams(rotation = 90), Size(1000, 500))
        // the 480x640 picture covers the view, centred: 1000 x 1333.3
        val rect = RectF(0f, 0f, 1000f, 500f).also { view.getTransform(null).mapRect(it) }
        // The centring offset is (500 − 1333.3) / 2 ≈ −416.7, so top and bottom round to −417 and
        // 917.
        assertEquals(listOf(0, -417, 1000, 917), with(rect) { listOf(left, top, right, bottom) }.map(Math::round))
    }

    @Test
    fun usbCameraPreviewsTheTargetCameraAndStopsWhenDisabled() {
        val camera = CommonUsbCamera(
            Robolectric.buildActivity(Activity::class.java).get(), UVCCameraTextureView(app), callback,
            OpenCameraParams(CameraType.CAMERA_TYPE_IR, cameraMaxReopenCount = 0)
        )
        val devices = listOf(usbDevice(1, 1, "RLZG Camera"), usbDevice(1, 2, "RLSM Camera"))
        cleanUp += { camera.releaseCamera(); devices.forEach(uvc::detachDevice) }
        camera.onStart(owner)
        uvc.attachDevice(devices[0])
        // "RLZG Camera" is not an IR target, so attaching it opens nothing.
        assertFalse(uvc.isCameraOpened)
        uvc.attachDevice(devices[1])
        assertTrue(uvc.isPreviewing)
        // deliverFrame returns true while the camera is previewing and the frame reached the
        // callback.
        assertTrue(uvc.deliverFrame(frame(1)))
        assertFrames(1)
        assertEquals(listOf("open"), events.toList())
        assertArrayEquals(frame(2), capture({ camera.getCaptureData(5000) }) { uvc.deliverFrame(frame(2)) })

        camera.enableCamera(false)
        assertFalse(uvc.isCameraOpened)
        // Once disabled, the camera is closed and further frames are refused.
        assertFalse(uvc.deliverFrame(frame(3)))
        // a disabled camera is not watched: no error once the timeouts pass
        elapse(5000)
        assertEquals(listOf("open"), events.toList())
    }

    @Test
    fun usbCameraTypesPickTheirCamerasByExactName() {
        val view = UVCCameraTextureView(app).apply { initCameraViewInterface() }.cameraViewInterface
        val vl = UsbCameraCore(CameraType.CAMERA_TYPE_VL, view, uvc)
        val ir = UsbCameraCore(CameraType.CAMERA_TYPE_IR, view, uvc)
        // VL picks only "RLZG Camera 3" and IR only "RLSM Camera 2". Neither picks "RLSM Camera 4"
        // or a device with no name.
        val names = listOf("RLZG Camera 3", "RLSM Camera 2", "RLSM Camera 4", null)
        val picked = names.map { n -> listOf(vl, ir).map { it.isTargetUsbCamera(usbDevice(1, 1, n)) } }
        assertEquals(
            listOf(listOf(true, false), listOf(false, true), listOf(false, false), listOf(false, false)),
            picked
        )
    }
}
