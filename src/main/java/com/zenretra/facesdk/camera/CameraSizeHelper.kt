package com.zenretra.facesdk.camera

import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.bean.OpenCameraParams

/**
 * Holds the open parameters of the VL and IR cameras, and what the USB scan
 * (`readUsbDevice()`) found: whether a QR-code USB camera and whether any USB camera is attached.
 */
class CameraSizeHelper private constructor() {

    companion object {
        @Volatile
        private var instance: CameraSizeHelper? = null

        @JvmStatic
        fun getInstance(): CameraSizeHelper {
            return instance ?: synchronized(this) {
                instance ?: CameraSizeHelper().also {
                    instance = it
                }
            }
        }
    }

    /**
     * 是否存在扫码 USB 相机，由 readUsbDevice() 设置
     */
    @Volatile
    var hasQRCodeUsbCamera = false

    /**
     * 是否存在 USB 相机，由 readUsbDevice() 设置
     */
    @Volatile
    var hasUsbCamera = false

    private val mVLOpenParams = OpenCameraParams(cameraType = CameraType.CAMERA_TYPE_VL)

    private val mIROpenParams = OpenCameraParams(cameraType = CameraType.CAMERA_TYPE_IR)

    /**
     * 可见光相机参数。The same object on every call, so changes made to it hold for the cameras
     * built afterwards.
     */
    fun getVLOpenParams(): OpenCameraParams = mVLOpenParams

    /**
     * 红外相机参数
     */
    fun getIROpenParams(): OpenCameraParams = mIROpenParams

    fun existQRCodeUsbCamera(): Boolean = hasQRCodeUsbCamera

    fun isExistUsbCamera(): Boolean = hasUsbCamera
}
