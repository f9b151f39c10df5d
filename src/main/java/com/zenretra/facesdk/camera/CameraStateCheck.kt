package com.zenretra.facesdk.camera

import com.zenretra.facesdk.camera.listener.ICameraStateCallback
import com.zenretra.facesdk.handler.HandlerThreadHelper
import com.zenretra.facesdk.utils.log.logInfo

/**
 * 相机状态检测
 *
 * One timer on [HandlerThreadHelper]: [openCamera] arms it with the open timeout, [startPreview]
 * and every [onPreview] re-arm it with the preview-callback timeout, [closeCamera] and [reset]
 * disarm it. When it fires, [ICameraStateCallback.onReopenCamera] is called while fewer than
 * `cameraMaxReopenCount` reopens were made, else [ICameraStateCallback.onCameraError]. Only
 * [reset] sets the reopen count back to zero.
 */
class CameraStateCheck private constructor(builder: Builder) {

    private val mCallback: ICameraStateCallback = builder.iCameraRestartCallback
    private val mCameraMaxReopenCount: Int = builder.cameraMaxReopenCount
    private val mCameraPreviewCallbackTimeout: Long = builder.cameraPreviewCallbackTimeout
    private val mOpenCameraTimeout: Long = builder.openCameraTimeout

    private var mReopenCount = 0

    /**
     * true between openCamera/startPreview and closeCamera/reset: only then does a frame re-arm
     * the timer.
     */
    private var isChecking = false

    private val mTimeoutRunnable = Runnable { onTimeout() }

    private fun onTimeout() {
        val isReopen = synchronized(this) {
            // A closeCamera racing with the timer wins.
            if (!isChecking) return
            isChecking = false
            (mReopenCount < mCameraMaxReopenCount).also { if (it) mReopenCount++ }
        }
        if (isReopen) {
            logInfo("CameraStateCheck ${mCallback.getCameraType()} 超时，重新打开相机 $mReopenCount/$mCameraMaxReopenCount")
            mCallback.onReopenCamera()
        } else {
            logInfo("CameraStateCheck ${mCallback.getCameraType()} 超时，相机异常")
            mCallback.onCameraError()
        }
    }

    @Synchronized
    private fun arm(timeout: Long) {
        isChecking = true
        val helper = HandlerThreadHelper.getInstance()
        helper.removeCallback(mTimeoutRunnable)
        helper.postDelayed(timeout, mTimeoutRunnable)
    }

    @Synchronized
    private fun disarm() {
        isChecking = false
        HandlerThreadHelper.getInstance().removeCallback(mTimeoutRunnable)
    }

    /**
     * 重新开始计数并停止检测
     */
    @Synchronized
    fun reset() {
        mReopenCount = 0
        disarm()
    }

    /**
     * 打开相机：开始打开超时检测
     */
    fun openCamera() {
        arm(mOpenCameraTimeout)
    }

    /**
     * 开始预览：开始预览超时检测
     */
    fun startPreview() {
        arm(mCameraPreviewCallbackTimeout)
    }

    /**
     * 收到一帧预览数据：重新开始预览超时检测
     */
    @Synchronized
    fun onPreview() {
        if (!isChecking) return
        arm(mCameraPreviewCallbackTimeout)
    }

    /**
     * 关闭相机：停止检测
     */
    fun closeCamera() {
        disarm()
    }

    class Builder(internal val iCameraRestartCallback: ICameraStateCallback) {
        internal var cameraMaxReopenCount: Int = 3
        internal var cameraPreviewCallbackTimeout: Long = 3000L
        internal var openCameraTimeout: Long = 5000L

        fun setCameraMaxReopenCount(count: Int): Builder {
            cameraMaxReopenCount = count
            return this
        }

        /**
         * @param timeout 单位 ms
         */
        fun setCameraPreviewCallbackTimeout(timeout: Long): Builder {
            cameraPreviewCallbackTimeout = timeout
            return this
        }

        /**
         * @param timeout 单位 ms
         */
        fun setOpenCameraTimeout(timeout: Long): Builder {
            openCameraTimeout = timeout
            return this
        }

        fun build(): CameraStateCheck = CameraStateCheck(this)
    }
}
