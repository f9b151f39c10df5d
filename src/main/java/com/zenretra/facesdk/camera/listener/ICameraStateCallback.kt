package com.zenretra.facesdk.camera.listener

import com.zenretra.facesdk.camera.bean.CameraType

/**
 * What [com.zenretra.facesdk.camera.CameraStateCheck] calls when a timeout fires.
 */
interface ICameraStateCallback {

    /**
     * 超时，需要重新打开相机
     */
    fun onReopenCamera()

    /**
     * 超时且重新打开的次数已用完
     */
    fun onCameraError()

    fun getCameraType(): CameraType
}
