/*
 * Adapts a UVC USB camera helper to the SDK's lifecycle-aware IUsbCamera interface. The init block
 * sets the preview size, registers a USB connect listener and a preview frame listener on the
 * shared helper, and builds a UsbCameraCore around it. Attach, connect and detach events for the
 * target camera go to the core. Each preview frame is copied, reported to the state check, passed
 * to the callback and, when requested, to the capture helper. The state check calls back into
 * reopenCamera or reports an error, and every stop path closes it before or after the core stops.
 */
package com.zenretra.facesdk.camera.usbcamera

import android.app.Activity
import android.hardware.usb.UsbDevice
import androidx.annotation.WorkerThread
import androidx.lifecycle.LifecycleOwner
import com.jiangdg.usbcamera.UVCCameraHelperNew
import com.jiangdg.usbcamera.UVCCameraHelperNew.OnMyDevConnectListener
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.widget.CameraViewInterface
import com.serenegiant.usb.widget.UVCCameraTextureView
import com.zenretra.facesdk.camera.CameraSizeHelper
import com.zenretra.facesdk.camera.CameraStateCheck
import com.zenretra.facesdk.camera.IUsbCamera
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.camera.helper.CameraCaptureHelper
import com.zenretra.facesdk.camera.listener.ICameraCallback
import com.zenretra.facesdk.camera.listener.ICameraStateCallback
import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.other.usb.readUsbDevice
import com.zenretra.facesdk.other.usb.reopenUsb
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint
import kotlin.concurrent.thread

class CommonUsbCamera(
    private val mActivity: Activity,
    private val mUVCView: UVCCameraTextureView,
    private val mCameraCallback: ICameraCallback,
    private var mOpenCameraParams: OpenCameraParams = CameraSizeHelper.getInstance().getIROpenParams()
) : IUsbCamera {

    companion object {
        private const val USB_QR_CODE_CAMERA_NAME = "RLSM Camera"
        private const val USB_QR_CODE_CAMERA_NAME_1 = "RLSM Camera 1"

        const val USB_QR_CODE_SENSE_CAMERA_NAME = "RLSM Camera 2"
        const val USB_QR_CODE_CAMERA_3 = "RLSM Camera 3"

        const val USB_GATE_VL_CAMERA = "RLZG Camera" //闸机

        const val USB_GATE_CAMERA_2 = "RLZG Camera 2"
        const val USB_GATE_CAMERA_3 = "RLZG Camera 3"

        /**
         * Exact string comparison against the two names, so a null or differently spelled product
         * name yields false.
         */
        fun isScanQRCodeUsbCamera(name: String?) =
            name == USB_QR_CODE_CAMERA_NAME || name == USB_QR_CODE_CAMERA_NAME_1

        fun isScanQRCodeUsbSenseCamera(name: String?) = name == USB_QR_CODE_SENSE_CAMERA_NAME

        fun isScanQRCodeUsbCamera3(name: String?) = name == USB_QR_CODE_CAMERA_3

        fun isUsbGateVLCamera(name: String?) = name == USB_GATE_VL_CAMERA

        fun isUsbGateVLCamera2(name: String?) = name == USB_GATE_CAMERA_2

        fun isUsbGateVLCamera3(name: String?) = name == USB_GATE_CAMERA_3
    }

    private val mUsbCameraCore: UsbCameraCore

    /**
     * Set to true at construction and before each reopen, and cleared by the first frame, so
     * onCameraOpenSuccess fires once per open rather than once per frame.
     */
    private var isFirstPreview = false
    /**
     * Time in milliseconds of the last USB reopen started by checkUsbCameraState; 0 means none has
     * been started yet.
     */
    private var mReopenUsbTime = 0L
    private val mCameraStateCheck: CameraStateCheck

    private lateinit var mUVCCameraHelper: UVCCameraHelperNew
    private var mCaptureHelper: CameraCaptureHelper

    /**
     * Builds a new listener on each call; the init block calls it once and passes the result to
     * initUSBMonitor.
     */
    private fun getDevConnectListener() = object : OnMyDevConnectListener {
        override fun onAttachDev(device: UsbDevice?) {
            device?.let {
                logInfo("device onAttach thread:${Thread.currentThread().name} name: ${it.productName}  id: ${it.productId}  ")
                mUsbCameraCore.onAttach(it)
            }
        }

        override fun onDettachDev(device: UsbDevice?) {
            device?.let {
                logInfo("device onDettach thread:${Thread.currentThread().name} name: ${it.productName}  id: ${it.productId}  $it")
                // Only the target camera's detach closes anything; other USB devices are logged
                // and ignored.
                if (mUsbCameraCore.isTargetUsbCamera(it)) {
                    mCameraStateCheck.closeCamera()
                    mUsbCameraCore.closeCamera()
                }
            }
        }

        override fun onConnectDev(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
            device?.let {
                sysPrint("device onConnect thread:${Thread.currentThread().name} name: ${it.productName}  id: ${it.productId} $it  $it")
                if (mUsbCameraCore.isTargetUsbCamera(it)) {//需要扫码设备 打开
                    sysPrint("device onConnect 连接")
                    // The state check is opened only when preview follows the open, so an open
                    // without preview is not watched for frames.
                    mUsbCameraCore.onConnect(ctrlBlock, mOpenCameraParams.isPreviewAfterOpen)
                    if (mOpenCameraParams.isPreviewAfterOpen) {//需要预览
                        mCameraStateCheck.openCamera()
                    }
                }
            }
        }

        override fun onDisConnectDev(device: UsbDevice?) {
            device?.let {
                logInfo("device onDisconnect thread:${Thread.currentThread().name} name: ${it.productName}  id: ${it.productId} $it  $it  ")
            }
        }
    }

    init {
        mUVCView.initCameraViewInterface()
        isFirstPreview = true
        mUVCCameraHelper = UVCCameraHelperNew.getInstance().apply {
            setDefaultPreviewSize(
                mOpenCameraParams.width,
                mOpenCameraParams.height
            )
            initUSBMonitor(
                mActivity,
                mUVCView.cameraViewInterface as CameraViewInterface,
                getDevConnectListener()
            )
            setOnPreviewFrameListener { cameraData ->
                val newData = cameraData.copyOf()

                mCameraStateCheck.onPreview()
                mCameraCallback.onCameraPreview(newData)
                if (isFirstPreview) {
                    isFirstPreview = false
                    mCameraCallback.onCameraOpenSuccess()
                }

                // Frames reach the capture helper only while its isCapture flag is set.
                if (mCaptureHelper.isCapture().get()) {
                    mCaptureHelper
                        .capture(newData)
                }
            }
        }

        mUsbCameraCore = UsbCameraCore(
            mOpenCameraParams.cameraType,
            mUVCView.cameraViewInterface as CameraViewInterface,
            mUVCCameraHelper
        )

        mCaptureHelper = CameraCaptureHelper()
        // The callbacks send reopen requests back to reopenCamera and errors to the camera
        // callback. The reopen count and both timeouts come from mOpenCameraParams.
        mCameraStateCheck = CameraStateCheck.Builder(
            object : ICameraStateCallback {
                override fun getCameraType(): CameraType {
                    return mOpenCameraParams.cameraType
                }

                override fun onReopenCamera() {
                    reopenCamera()
                }

                override fun onCameraError() {
                    mCameraCallback.onCameraError()
                }

            })
            .setCameraMaxReopenCount(mOpenCameraParams.cameraMaxReopenCount)
            .setCameraPreviewCallbackTimeout(mOpenCameraParams.cameraPreviewCallbackTimeout)
            .setOpenCameraTimeout(mOpenCameraParams.openCameraTimeout)
            .build()
    }

    override fun onCreate(owner: LifecycleOwner) {
        mUsbCameraCore.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        // Clears the state check before the core starts again.
        mCameraStateCheck.reset()
        mUsbCameraCore.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        mUsbCameraCore.onStop(owner)
        // The core stops first, then the state check is closed, since no further frames will
        // arrive.
        mCameraStateCheck.closeCamera()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        mUsbCameraCore.onDestroy(owner)
    }

    /**
     * Blocks for up to timeout waiting for captured frame data, so it must not be called on the
     * main thread.
     */
    @WorkerThread
    override fun getCaptureData(timeout: Long): ByteArray? {

        return mCaptureHelper.getCaptureData(timeout)
    }

    override fun releaseCamera() {
        mCameraStateCheck.closeCamera()
        mUsbCameraCore.releaseCamera()
    }

    /**
     * true 能够执行操作
     * false 不能执行操作
     */
    private fun checkUsbCameraState(): Boolean {
        readUsbDevice()
        if (!CameraSizeHelper.getInstance().existQRCodeUsbCamera()) {
            if (isIntervalTimePeriod(mReopenUsbTime, 1000)) {
                return false
            }

            mReopenUsbTime = System.currentTimeMillis()
            thread {
                reopenUsb(false)
            }
            return true
        }
        return true
    }

    override fun reopenCamera() {
        if (!checkUsbCameraState()) {
            return
        }

        // Runs the reopen off the calling thread and re-arms isFirstPreview, so the next frame
        // reports open success again.
        thread {
            isFirstPreview = true
            mUsbCameraCore.reopenCamera()
        }
    }

    override fun enableCamera(isEnable: Boolean) {
        // A disabled camera sends no frames: stop the state check, or it reopens it (cuts USB power).
        if (!isEnable) mCameraStateCheck.closeCamera()
        mUsbCameraCore.enableCamera(isEnable)
    }

    /**
     * 打开预览
     */
    override fun startPreview() {
        // The core starts preview before the state check begins watching for frames.
        mUsbCameraCore.startPreview()
        mCameraStateCheck.startPreview()
    }

    /**
     * 关闭预览
     */
    override fun stopPreview() {
        // Closes the state check first so that stopping frames does not look like a failure.
        mCameraStateCheck.closeCamera()
        mUsbCameraCore.stopPreview()
    }
}
