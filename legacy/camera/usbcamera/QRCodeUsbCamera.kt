/*
 * Wraps a UVC USB camera behind the IUsbCamera lifecycle: UVCCameraHelper watches USB devices and
 * delivers preview frames, UsbCameraCore handles attach, connect, disconnect and reopen of the
 * target device, and CameraStateCheck watches frames to ask for a reopen or report an error.
 * Device events go from the connect listener into UsbCameraCore and the state check. Preview
 * frames go to the state check, then to the caller's callback, then to the capture helper. onStart
 * registers USB monitoring and onStop unregisters it. releaseCamera runs onStop then onDestroy
 * only while the owner stored by onCreate is still set.
 */
package com.zenretra.facesdk.camera.usbcamera

import android.app.Activity
import android.hardware.usb.UsbDevice
import androidx.annotation.WorkerThread
import androidx.lifecycle.LifecycleOwner
import com.jiangdg.usbcamera.UVCCameraHelper
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.common.AbstractUVCCameraHandler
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

/**
 * When no params are passed, the IR open params from CameraSizeHelper set the preview size and
 * camera type.
 */
class QRCodeUsbCamera(
        private val mActivity: Activity,
        private val mUVCView: UVCCameraTextureView,
        private val mCameraCallback: ICameraCallback,
        private var mOpenCameraParams: OpenCameraParams = CameraSizeHelper.getInstance()
                .getIROpenParams(),
) : IUsbCamera {

    companion object {
        private const val USB_QR_CODE_CAMERA_NAME = "RLSM Camera"
        private const val USB_QR_CODE_CAMERA_NAME_1 = "RLSM Camera 1"

        const val USB_QR_CODE_SENSE_CAMERA_NAME = "RLSM Camera 2"

        const val USB_GATE_VL_CAMERA = "USB Camera"


        const val USB_GATE_VL_CAMERA_NEW = "RLZG Camera"

        /**
         * Exact match on the device product name against either QR-code name; null gives false.
         */
        @JvmStatic
        fun isScanQRCodeUsbCamera(name: String?): Boolean {
            return name == USB_QR_CODE_CAMERA_NAME || name == USB_QR_CODE_CAMERA_NAME_1
        }

        fun isScanQRCodeUsbSenseCamera(name: String?): Boolean {
            return name == USB_QR_CODE_SENSE_CAMERA_NAME
        }

        fun isUsbGateVLCamera(name: String?): Boolean {
            return name == USB_GATE_VL_CAMERA || name == USB_GATE_VL_CAMERA_NEW
        }
    }

    private var mUVCCameraHelper: UVCCameraHelper

    private val mQrCodeUsbCamera: UsbCameraCore

    private var mLifecycleOwner: LifecycleOwner? = null

    /**
     * Set true in init and before each reopen, and cleared by the next frame, so
     * onCameraOpenSuccess fires once per open.
     */
    private var isFirstPreview: Boolean = false
    private val mCameraStateCheck: CameraStateCheck
    private var mCaptureHelper: CameraCaptureHelper


    private fun getDevConnectListener(): UVCCameraHelper.OnMyDevConnectListener {
        return object : UVCCameraHelper.OnMyDevConnectListener {
            /**
             * Every non-null attached device is forwarded; UsbCameraCore decides what to do with
             * it.
             */
            override fun onAttachDev(device: UsbDevice?) {
                device?.let {
                    logInfo("device onAttach thread:${Thread.currentThread().name} name: ${device.productName}  " +
                                    "id: ${device.productId}  ")
                    mQrCodeUsbCamera.onAttach(it)
                }
            }

            /**
             * Detach only logs; the teardown happens in onDisConnectDev.
             */
            override fun onDettachDev(device: UsbDevice?) {
                device?.let {
                    logInfo("device onDettach thread:${Thread.currentThread().name} name: ${device.productName}  " +
                                    "id: ${device.productId}  $device")
                }
            }

            override fun onConnectDev(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
                device?.let {
                    sysPrint(
                            "device onConnect thread:${Thread.currentThread().name} name: ${device.productName}  " +
                                    "id: ${device.productId} $device  $device")
                    // Only the target camera is connected and marked open in the state check;
                    // other USB devices are ignored here.
                    if (mQrCodeUsbCamera.isTargetUsbCamera(it)) {
                        mQrCodeUsbCamera.onConnect(ctrlBlock)
                        mCameraStateCheck.openCamera()
                    }
                }
            }

            override fun onDisConnectDev(device: UsbDevice?) {
                device?.let {
                    logInfo("device onDisconnect thread:${Thread.currentThread().name} name: ${device.productName}  " +
                                    "id: ${device.productId} $device  $device  ")
                    // Unlike connect, disconnect forwards any device without the target check and
                    // always closes the state check.
                    mQrCodeUsbCamera.onDisconnect(it)
                    mCameraStateCheck.closeCamera()
                }
            }
        }
    }

    init {
        mUVCView.initCameraViewInterface()
        isFirstPreview = true
        mUVCCameraHelper = UVCCameraHelper.getInstance()
        mUVCCameraHelper.initUSBMonitor(mActivity, mUVCView.cameraViewInterface, getDevConnectListener())
        mUVCCameraHelper.setDefaultPreviewSize(mOpenCameraParams.width, mOpenCameraParams.height)
        // The listener reads mCameraStateCheck, mCaptureHelper and mCameraCallback when a frame
        // arrives, not when it is created, so fields assigned later in init are set by then.
        mUVCCameraHelper.setOnPreviewFrameListener(object : AbstractUVCCameraHandler.OnPreViewResultListener {
            override fun onPreviewResult(cameraData: ByteArray) {
                // Each frame is reported to the state check before the caller sees it.
                mCameraStateCheck.onPreview()
                mCameraCallback.onCameraPreview(cameraData)
                if (isFirstPreview) {
                    isFirstPreview = false
                    mCameraCallback.onCameraOpenSuccess()
                }
                // Frames are handed to the capture helper only while its capture flag is set,
                // which is how getCaptureData gets a frame.
                if (mCaptureHelper.isCapture().get()) {
                    mCaptureHelper.capture(cameraData)
                }
            }
        })
        // The core shares this helper and texture view interface, so its open and close act on the
        // same USB monitor.
        mQrCodeUsbCamera = UsbCameraCore(mOpenCameraParams.cameraType, mUVCView.cameraViewInterface, mUVCCameraHelper)
        mCaptureHelper = CameraCaptureHelper()

        mCameraStateCheck = CameraStateCheck.Builder(object : ICameraStateCallback {
            override fun onReopenCamera() {
                // Reopens requested by the state check go through reopenCamera, so the USB device
                // check applies to them too.
                reopenCamera();
            }

            override fun onCameraError() {
                mCameraCallback.onCameraError();
            }

            override fun getCameraType(): CameraType {
                return mOpenCameraParams.cameraType
            }
        }).build()
    }


    override fun onCreate(owner: LifecycleOwner) {
        mLifecycleOwner = owner

        mQrCodeUsbCamera.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        mUVCCameraHelper.registerUSB()

        mQrCodeUsbCamera.onStart(owner)

    }

    /**
     * Core is stopped before USB monitoring is unregistered, then the state check is closed.
     */
    override fun onStop(owner: LifecycleOwner) {
        mQrCodeUsbCamera.onStop(owner)

        mUVCCameraHelper.unregisterUSB()

        mCameraStateCheck.closeCamera()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        mLifecycleOwner = null
        mUVCCameraHelper.release()
    }


    /**
     * Blocks the calling thread up to timeout while waiting for the capture helper to return a
     * frame.
     */
    @WorkerThread
    override fun getCaptureData(timeout: Long): ByteArray? {
        return mCaptureHelper.getCaptureData(timeout)
    }

    override fun releaseCamera() {
        // Does nothing if onCreate never ran or onDestroy already cleared the owner.
        mLifecycleOwner?.let { onStop(it);onDestroy(it) }
    }

    /**
     * Returns false only when the device list has no QR-code USB camera and
     * isIntervalTimePeriod(mReopenUsbTime, 1000L) holds. Otherwise, when the camera is missing, it
     * stamps the time, starts reopenUsb(false) on a new thread and still returns true.
     */
    private fun checkUsbCameraState(): Boolean {
        readUsbDevice()

        if (!CameraSizeHelper.getInstance().existQRCodeUsbCamera()) {
            if (isIntervalTimePeriod(mReopenUsbTime, 1000L)) {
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

    /**
     * Zero until the first USB reopen; stamped before the reopen thread starts so a second call
     * sees it.
     */
    private var mReopenUsbTime = 0L

    override fun reopenCamera() {
        if (!checkUsbCameraState()) {
            return
        }

        // The reopen runs off the caller's thread; isFirstPreview is reset first so the next frame
        // reports open success again.
        thread {
            isFirstPreview = true
            mQrCodeUsbCamera.reopenCamera()
        }
    }


    override fun enableCamera(isEnable: Boolean) {
        mQrCodeUsbCamera.enableCamera(isEnable)
    }
}
