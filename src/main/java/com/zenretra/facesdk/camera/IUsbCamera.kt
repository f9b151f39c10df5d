package com.zenretra.facesdk.camera

import androidx.annotation.WorkerThread
import androidx.lifecycle.DefaultLifecycleObserver

/**
 * USB camera contract. Unlike ICamera, it adds reopenCamera and enableCamera and has no
 * switchCamera.
 */
interface IUsbCamera : DefaultLifecycleObserver {

    /**
     * 释放相机
     */
    fun releaseCamera()

    /**
     * 开始预览
     */
    fun startPreview()

    /**
     * 停止预览
     */
    fun stopPreview()

    /**
     * 重新打开相机
     */
    fun reopenCamera()

    /**
     * 是否开启相机
     */
    fun enableCamera(isEnable: Boolean)

    /**
     * 同步返回拍照数据
     *
     * @param timeout 最大等待时长
     * @return 拍照数据，可能为 null
     */
    @WorkerThread
    fun getCaptureData(timeout: Long = 200): ByteArray?
}
