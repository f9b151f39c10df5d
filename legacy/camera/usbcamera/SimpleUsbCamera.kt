/*
 * Drives one USB camera by configuring the UVCCameraHelper instance from getInstance with the
 * preview size from the open parameters, and with listeners for device connection and preview
 * frames. When the target device connects, UsbCameraCore opens it and CameraStateCheck starts
 * monitoring. Each frame then goes to the state check, the caller's callback and, on request, the
 * capture helper. Lifecycle callbacks register and unregister USB monitoring and release the
 * helper. Reopen requests from callers or from the state check first check that the USB camera is
 * present.
 */
package com.zenretra.facesdk.camera.usbcamera

import android.app.Activity
import android.hardware.usb.UsbDevice
import androidx.annotation.WorkerThread
import androidx.lifecycle.LifecycleOwner
import com.jiangdg.usbcamera.UVCCameraHelper
import com.jiangdg.usbcamera.UVCCameraHelper.OnMyDevConnectListener
import com.serenegiant.usb.USBMonitor.UsbControlBlock
import com.serenegiant.usb.common.AbstractUVCCameraHandler.OnPreViewResultListener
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
 * USB相机管理类
 */
internal class SimpleUsbCamera(
    private val mActivity: Activity,
    private val mUVCView: UVCCameraTextureView,
    val mCameraCallback: ICameraCallback,
    var mOpenCameraParams: OpenCameraParams = CameraSizeHelper.getInstance().iROpenParams
) : IUsbCamera {

    init {
        // Property initializers and init blocks run in declaration order, so this runs before the
        // next init block reads mUVCView.cameraViewInterface.
        mUVCView.initCameraViewInterface()
    }

    /**
     * Assigned in the init block below, so it is always set before any method can run.
     */
    private lateinit var mUVCCameraHelper: UVCCameraHelper

    private val mUsbCameraCore: UsbCameraCore
    private var mLifecycleOwner: LifecycleOwner? = null
    var mCaptureHelper: CameraCaptureHelper
    val mCameraStateCheck: CameraStateCheck

    /** 是否第一次预览，用于回调相机是否启动成功 */
    var isFirstPreview = false

    init {
        isFirstPreview = true
        val previewWidth = mOpenCameraParams.width
        val previewHeight = mOpenCameraParams.height

        // The preview size must be set before initUSBMonitor, so that the first opened device uses
        // the size from mOpenCameraParams.
        mUVCCameraHelper = UVCCameraHelper.getInstance().apply {
            setDefaultPreviewSize(previewWidth, previewHeight)
            initUSBMonitor(
                mActivity, mUVCView.cameraViewInterface,
                getDevConnectListener()
            )
            setOnPreviewFrameListener(object : OnPreViewResultListener {
                override fun onPreviewResult(cameraData: ByteArray?) {
                    // mCameraStateCheck and mCaptureHelper are read when each frame arrives, not
                    // when the listener is registered, although both are assigned further down in
                    // this block.
                    mCameraStateCheck.onPreview()
                    mCameraCallback.onCameraPreview(cameraData)
                    //判断是不是第一次预览，回调相机启动成功
                    if (isFirstPreview) {
                        // Cleared on the first frame so that onCameraOpenSuccess fires once per
                        // open; reopenCamera sets the flag again to re-arm it.
                        isFirstPreview = false
                        mCameraCallback.onCameraOpenSuccess()
                    }
                    // The frame goes to the capture helper only while its isCapture flag is set,
                    // which serves getCaptureData callers waiting on a worker thread.
                    if (mCaptureHelper.isCapture.get()) {
                        mCaptureHelper.capture(cameraData!!)
                    }
                }
            })
        }

        // The camera type is passed at construction, so a later reassignment of mOpenCameraParams
        // does not reach UsbCameraCore.
        mUsbCameraCore =
            UsbCameraCore(
                mOpenCameraParams.cameraType,
                mUVCView.cameraViewInterface,
                mUVCCameraHelper
            )
        mCaptureHelper = CameraCaptureHelper()
        mCameraStateCheck = CameraStateCheck.Builder(iCameraRestartCallback = object :
            ICameraStateCallback {
            override fun onReopenCamera() {
                this@SimpleUsbCamera.reopenCamera()
            }

            override fun onCameraError() {
                this@SimpleUsbCamera.mCameraCallback.onCameraError()
            }

            override fun getCameraType(): CameraType {
                // Reads the current mOpenCameraParams, which is a var, so this getter does follow
                // later reassignment.
                return mOpenCameraParams.cameraType
            }
        }).build()
    }

    // ==================================
    // 相机直接管理
    // ==================================
    private fun getDevConnectListener(): OnMyDevConnectListener {
        return object : OnMyDevConnectListener {
            override fun onAttachDev(device: UsbDevice?) {
                device?.apply {
                    logInfo("device onAttach thread:${Thread.currentThread().name} name: ${productName}  id: ${productId}  ")
                    // Every attached device is handed to the core; filtering to the target camera
                    // happens on connect.
                    mUsbCameraCore.onAttach(this)
                }
            }

            override fun onDettachDev(device: UsbDevice?) {
                device?.apply {
                    logInfo("device onDettach thread:${Thread.currentThread().name} name: ${productName}  id: ${productId}  $device")
                }
            }

            override fun onConnectDev(device: UsbDevice?, ctrlBlock: UsbControlBlock?) {
                device?.apply {
                    sysPrint("device onConnect thread:${Thread.currentThread().name} name: ${productName}  id: ${productId} $device  $device")

                    // A connection from any other device is logged and ignored, and neither the
                    // camera nor state monitoring is started.
                    if (mUsbCameraCore.isTargetUsbCamera(device)) {
                        mUsbCameraCore.onConnect(ctrlBlock)
                        mCameraStateCheck.openCamera()
                    }
                }
            }

            override fun onDisConnectDev(device: UsbDevice?) {
                device?.apply {
                    logInfo("device onDisconnect thread:${Thread.currentThread().name} name: ${productName}  id: ${productId} $device  $device  ")
                    mUsbCameraCore.onDisconnect(device)
                    // Stops state monitoring so that a disconnect is not reported as a camera
                    // failure or a reopen.
                    mCameraStateCheck.closeCamera()
                }
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        // Kept so that releaseCamera can replay onStop and onDestroy without a lifecycle event.
        mLifecycleOwner = owner
        mUsbCameraCore.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        // USB monitoring is registered before the core starts; onStop undoes both steps in reverse
        // order.
        mUVCCameraHelper.registerUSB()
        mUsbCameraCore.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        mUsbCameraCore.onStop(owner)
        mUVCCameraHelper.unregisterUSB()
        mCameraStateCheck.closeCamera()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        mLifecycleOwner = null
        // mLifecycleOwner is cleared first, so a later releaseCamera does nothing.
        mUVCCameraHelper.release()
    }

    // ==================================
    // Interface Implementation
    // ==================================
    @WorkerThread
    override fun getCaptureData(timeout: Long): ByteArray? {
        return mCaptureHelper.getCaptureData(timeout)
    }

    override fun releaseCamera() {
        // Does nothing if onCreate never ran or onDestroy already ran.
        mLifecycleOwner?.apply {
            onStop(this)
            onDestroy(this)
        }
    }

    /**
     * Time of the last USB reset, used to limit how often resets are started.
     */
    private var mReopenUsbTime: Long = 0

    /**
     * 检测USB相机状态
     *
     * @return  true 继续重启相机，false 不重启相机
     */
    private fun checkUsbCameraState(): Boolean {
        // 先刷新USB是否存在，然后再判断目标设备是否存在
        readUsbDevice()

        // If the camera is missing and isIntervalTimePeriod reports true for the last reset time
        // and 1000, the result is false and the reopen is skipped. Otherwise a reset runs on a new
        // thread and the result is true.
        if (!CameraSizeHelper.getInstance().existQRCodeUsbCamera()) {
            if (isIntervalTimePeriod(mReopenUsbTime, 1000)) return false

            mReopenUsbTime = System.currentTimeMillis()
            thread { reopenUsb(false) }
            return true
        }
        return true
    }

    override fun reopenCamera(){
        if(!checkUsbCameraState()) {
            return
        }
        // The reopen runs off the caller's thread. isFirstPreview is set first, so the next frame
        // calls onCameraOpenSuccess again.
        thread {
            isFirstPreview = true
            mUsbCameraCore.reopenCamera()
        }
    }

    override fun enableCamera(isEnable: Boolean) {
        mUsbCameraCore.enableCamera(isEnable)
    }
}
