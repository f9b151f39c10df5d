/*
 * Declares a lifecycle-aware camera contract covering release, preview start and stop, a blocking
 * capture with timeout, and switching by new open params.
 */
package com.zenretra.facesdk.camera

import androidx.annotation.WorkerThread
import androidx.lifecycle.DefaultLifecycleObserver
import com.zenretra.facesdk.camera.bean.OpenCameraParams

interface ICamera : DefaultLifecycleObserver {
    fun releaseCamera()

    fun startPreview()

    fun stopPreview()

    @WorkerThread
    fun getCaptureData(timeout: Long = 200): ByteArray?

    fun switchCamera(openCameraParams: OpenCameraParams)
}
