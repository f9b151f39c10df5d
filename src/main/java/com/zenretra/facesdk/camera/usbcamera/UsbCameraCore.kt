/*
 * Drives one USB camera through the helper. Attaching a matching device requests permission, and a
 * granted connection reaches onConnect, which stores the control block, opens the camera and
 * optionally starts preview. The lifecycle hooks register USB on start, unregister on stop and
 * release on destroy. reopenCamera closes the camera and re-requests permission for the stored
 * device, so that the next onConnect opens it again. enableCamera switches opening off and on.
 */
package com.zenretra.facesdk.camera.usbcamera

import android.hardware.usb.UsbDevice
import androidx.lifecycle.LifecycleOwner
import com.jiangdg.usbcamera.UVCCameraHelperNew
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.widget.CameraViewInterface
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.utils.log.logInfo

/**
 * USB 相机核心：one USB camera of the given type on [UVCCameraHelperNew].
 *
 * VL picks the gate cameras, IR the QR-code cameras (names in [CommonUsbCamera]'s companion).
 * The last connected control block is kept so that [reopenCamera] can ask for the same device
 * again; while disabled ([enableCamera] false) nothing is opened.
 */
class UsbCameraCore(
    private val cameraType: CameraType,
    private val cameraView: CameraViewInterface,
    private val helper: UVCCameraHelperNew
) {

    /**
     * Null until the first non-null onConnect; kept after close so a reopen can find the same
     * device.
     */
    private var mCtrlBlock: USBMonitor.UsbControlBlock? = null

    @Volatile
    private var isEnable = true

    /**
     * 设备插入：目标相机申请权限，授权后回调 onConnectDev
     */
    fun onAttach(device: UsbDevice) {
        // Devices that do not match this camera's type get no permission request and are never
        // opened.
        if (isTargetUsbCamera(device)) {
            helper.requestPermission(device)
        }
    }

    fun isTargetUsbCamera(device: UsbDevice): Boolean {
        val name = device.productName
        // The when covers both CameraType constants, so a new constant must get its own name
        // checks here.
        return when (cameraType) {
            CameraType.CAMERA_TYPE_VL -> CommonUsbCamera.isUsbGateVLCamera(name)
                    || CommonUsbCamera.isUsbGateVLCamera2(name)
                    || CommonUsbCamera.isUsbGateVLCamera3(name)

            CameraType.CAMERA_TYPE_IR -> CommonUsbCamera.isScanQRCodeUsbCamera(name)
                    || CommonUsbCamera.isScanQRCodeUsbSenseCamera(name)
                    || CommonUsbCamera.isScanQRCodeUsbCamera3(name)
        }
    }

    /**
     * 设备已授权：打开相机，需要时开始预览
     */
    fun onConnect(ctrlBlock: USBMonitor.UsbControlBlock?, isPreviewAfterOpen: Boolean) {
        // A null block is ignored and leaves the previously stored block in place.
        ctrlBlock ?: return
        mCtrlBlock = ctrlBlock
        // The block is stored before this check, so a disabled camera still remembers its device
        // and enabling it later can reopen it.
        if (!isEnable) return
        helper.openCamera(ctrlBlock)
        // With false, the camera stays open without preview until startPreview is called.
        if (isPreviewAfterOpen) {
            helper.startPreview(cameraView)
        }
        logInfo("UsbCameraCore $cameraType 打开相机")
    }

    fun closeCamera() {
        helper.closeCamera()
        logInfo("UsbCameraCore $cameraType 关闭相机")
    }

    fun onCreate(owner: LifecycleOwner) {
        logInfo("UsbCameraCore $cameraType onCreate")
    }

    fun onStart(owner: LifecycleOwner) {
        helper.registerUSB()
    }

    fun onStop(owner: LifecycleOwner) {
        helper.unregisterUSB()
    }

    fun onDestroy(owner: LifecycleOwner) {
        releaseCamera()
    }

    fun releaseCamera() {
        helper.release()
    }

    /**
     * 关闭后重新申请上一次连接的设备，授权后经 onConnectDev 再次打开
     */
    fun reopenCamera() {
        if (!isEnable) return
        // Closing first frees the helper before the granted permission leads to a fresh open.
        closeCamera()
        // If no device was ever connected, nothing is requested and the camera stays closed.
        mCtrlBlock?.device?.let {
            helper.requestPermission(it)
        }
    }

    fun enableCamera(isEnable: Boolean) {
        // Set before reopenCamera, which returns early while disabled.
        this.isEnable = isEnable
        if (isEnable) {
            reopenCamera()
        } else {
            // Preview is stopped before the camera is closed.
            helper.stopPreview()
            closeCamera()
        }
    }

    fun startPreview() {
        helper.startPreview(cameraView)
    }

    fun stopPreview() {
        helper.stopPreview()
    }
}
