package com.zenretra.facesdk.camera.listener

/**
 * 相机回调
 */
interface ICameraCallback {

    /**
     * 预览数据，每帧一次（已拷贝，可以保留）
     */
    fun onCameraPreview(data: ByteArray)

    /**
     * 相机打开成功：每次打开后收到第一帧时回调
     */
    fun onCameraOpenSuccess()

    /**
     * 相机异常：重新打开的次数用完后仍然超时
     */
    fun onCameraError()
}
