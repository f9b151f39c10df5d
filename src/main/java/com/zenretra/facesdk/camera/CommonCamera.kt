/*
 * Runs one android.hardware.Camera preview on a TextureView, driven by the surface listener and,
 * on RK devices, by the lifecycle. Opening sets the preview size, a single NV21 callback buffer
 * and the display orientation, then attaches the surface and starts the preview. Each frame is
 * copied and passed to the callback, reported to CameraStateCheck and, if a capture is pending, to
 * CameraCaptureHelper. CameraStateCheck can ask for a reopen, which closes and opens again with
 * the current params. The flags isCloseCamera and isStopPreview make repeated open, close, start
 * and stop calls do nothing.
 */
package com.zenretra.facesdk.camera

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Size
import android.view.TextureView
import androidx.annotation.WorkerThread
import androidx.lifecycle.LifecycleOwner
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.camera.helper.CameraCaptureHelper
import com.zenretra.facesdk.camera.listener.ICameraCallback
import com.zenretra.facesdk.camera.listener.ICameraStateCallback
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint

class CommonCamera(
    private val mTextureView: TextureView,
    private val mCameraCallback: ICameraCallback,
    private var mOpenCameraParams: OpenCameraParams = CameraSizeHelper.getInstance().getVLOpenParams()
) : ICamera {

    private var mCamera: Camera? = null
    private var mPreviewBuffer: ByteArray? = null

    private var isTransform = false
    private var mSurfaceDimens = Size(0, 0)
    /**
     * Starts true so the first openAndStartPreview goes ahead; it is set false only once
     * openCamera has finished every setup step.
     */
    private var isCloseCamera = true
    private var isStopPreview = true
    /**
     * Reset in closeCamera, so onCameraOpenSuccess fires once per open, on the first frame.
     */
    private var isFirstPreview = true

    /**
     * 照片回调
     */
    private var mCaptureHelper = CameraCaptureHelper()

    /**
     * 相机状态检测
     */
    private val mCameraStateCheck = CameraStateCheck.Builder(object : ICameraStateCallback {
        override fun onReopenCamera() {
            reopenCamera()
        }

        override fun onCameraError() {
            mCameraCallback.onCameraError()
        }

        override fun getCameraType(): CameraType {
            return mOpenCameraParams.cameraType
        }
    })
        .setCameraMaxReopenCount(mOpenCameraParams.cameraMaxReopenCount)
        .setCameraPreviewCallbackTimeout(mOpenCameraParams.cameraPreviewCallbackTimeout)
        .setOpenCameraTimeout(mOpenCameraParams.openCameraTimeout)
        .build()

    private val mSurfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            logInfo("CommonCameraHelper ----- available")
            // Saved for startPreview, which applies the transform with these dimensions.
            mSurfaceDimens = Size(width, height)
            mCameraStateCheck.reset()
            openAndStartPreview()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            isTransform = true
            CameraTransformHelper.transform(
                    mTextureView,
                    mOpenCameraParams,
                    Size(width, height)
            )
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            logInfo("CommonCameraHelper ----- destroyed")
            closeAndStopPreview()
            // Returning false below tells TextureView that this listener releases the
            // SurfaceTexture itself, which is why it is released here.
            surface.release()
            return false
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
    }

    private val mPreviewCallback = object : Camera.PreviewCallback {
        override fun onPreviewFrame(data: ByteArray, camera: Camera) {
            // The frame is copied because the next line hands the same buffer back to the camera,
            // and the next frame overwrites it.
            val newData = data.clone()
            mCamera?.addCallbackBuffer(mPreviewBuffer)
            mCameraCallback.onCameraPreview(newData)
            mCameraStateCheck.onPreview()

            if (isFirstPreview) {
                isFirstPreview = false
                mCameraCallback.onCameraOpenSuccess()
            }

            // Only runs while a capture is pending; getCaptureData waits up to its timeout for
            // this frame on a worker thread.
            if (mCaptureHelper.isCapture().get()) {
                mCaptureHelper.capture(newData)
            }
        }
    }

    override fun switchCamera(openCameraParams: OpenCameraParams) {
        mOpenCameraParams = openCameraParams
        reopenCamera()
    }

    @WorkerThread
    override fun getCaptureData(timeout: Long): ByteArray? {
        return mCaptureHelper.getCaptureData(timeout)
    }

    private fun reopenCamera() {
        closeCamera()
        openAndStartPreview()
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        mTextureView.surfaceTextureListener = mSurfaceTextureListener
    }

    override fun onResume(owner: LifecycleOwner) {
        logInfo("CommonCameraHelper --- onResume")
        // Only RK devices reopen here, and only when the surface already exists; otherwise
        // onSurfaceTextureAvailable does the open.
        if (ESFaceUtils.isRK() && mTextureView.isAvailable) {
            mCameraStateCheck.reset()
            openAndStartPreview()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        logInfo("CommonCameraHelper --- onStop")
        if (ESFaceUtils.isRK()) {
            closeAndStopPreview()
        }
    }

    private fun openAndStartPreview() {
        // A camera that is already open is left as it is, so the surface, resume and reopen paths
        // can overlap without a second Camera.open.
        if (!isCloseCamera) return
        openCamera()
        startPreview(mTextureView.surfaceTexture)
    }

    private fun closeAndStopPreview() {
        closeCamera()
        isTransform = false
        mCameraStateCheck.closeCamera()
    }

    private fun openCamera() {
        var camera: Camera? = null
        try {
            camera = Camera.open(getCameraId())
            setCameraParameters(camera)
            setPreviewBuffer()
            camera.setDisplayOrientation(mOpenCameraParams.rotation)
            camera.setPreviewCallbackWithBuffer(mPreviewCallback)
            camera.addCallbackBuffer(mPreviewBuffer)
            // Cleared only after every setup step succeeded; if any step throws, the camera is
            // released, counts as closed and a later open tries again.
            isCloseCamera = false
            logInfo("CommonCameraHelper 打开相机")
            mCamera = camera
        } catch (e: Exception) {
            e.sysPrint()
            camera?.release()
        }
    }

    private fun startPreview(surfaceTexture: SurfaceTexture?) {
        CameraTransformHelper.transform(
                mTextureView,
                mOpenCameraParams,
                mSurfaceDimens
        )
        // A null argument falls back to the view's texture; if both are null the preview is not
        // started.
        val surface = surfaceTexture ?: mTextureView.surfaceTexture
        if (surface != null) {
            mCamera?.setPreviewTexture(surface)
            startPreview()
            logInfo("CommonCameraHelper 开始预览")
        }
        // This runs even when no surface was attached or the open failed.
        mCameraStateCheck.openCamera()
    }

    private fun closeCamera() {
        // Once the camera counts as closed, the whole method is skipped, including the
        // isFirstPreview reset.
        if (isCloseCamera) return
        if (mCamera != null) {
            try {
                // The callback and buffer are removed before the preview stops, so no more frames
                // reach mPreviewCallback.
                mCamera?.setPreviewCallbackWithBuffer(null)
                mCamera?.addCallbackBuffer(null)
                stopPreview()
                mCamera?.release()
                mCamera = null
                // If any step above throws, the flag stays false and the camera still counts as
                // open.
                isCloseCamera = true
                logInfo("CommonCameraHelper 关闭相机")
            } catch (e: Exception) {
                e.sysPrint()
            }
        }
        isFirstPreview = true
    }

    private fun setCameraParameters(camera: Camera) {
        val parameters: Camera.Parameters? = camera.parameters
        if (parameters != null) {
            // In debug builds the supported sizes are only logged; the requested size is set below
            // whether or not it is in that list.
            if (FaceSdkApplication.instance().config.isDebug) {
                val cameraSizeStr = StringBuilder()
                parameters.supportedPreviewSizes.forEach {
                    cameraSizeStr.append("[width: ${it.width} height: ${it.height}]  ")
                }
                logInfo("相机预览尺寸 $cameraSizeStr")
            }
            parameters.setPreviewSize(mOpenCameraParams.width, mOpenCameraParams.height)
            camera.parameters = parameters
        }
    }

    private fun setPreviewBuffer() {
        // Camera.open.previewFormat = ImageFormat.NV21
        val size = mOpenCameraParams.width * mOpenCameraParams.height * 3 / 2
        // Elvis binds before !=, so a missing buffer counts as size 0 and is allocated; a buffer
        // of the right size is reused across reopens.
        if (mPreviewBuffer?.size ?: 0 != size) {
            isTransform = true
            mPreviewBuffer = ByteArray(size)
        }
    }

    private fun getCameraId(): Int {
        // The facing constants are used directly as the camera id passed to Camera.open. Any other
        // type throws, and openCamera catches it, so the camera stays closed.
        return when (mOpenCameraParams.cameraType) {
            CameraType.CAMERA_TYPE_VL -> {
                Camera.CameraInfo.CAMERA_FACING_BACK
            }

            CameraType.CAMERA_TYPE_IR -> {
                Camera.CameraInfo.CAMERA_FACING_FRONT
            }

            else -> {
                throw IllegalStateException("只支持打开 " +
                        "CameraType.CAMERA_TYPE_VL 和 " +
                        "CameraType.CAMERA_TYPE_IR 类型的相机")
            }
        }
    }

    override fun stopPreview() {
        // This guard makes a second stop, or a stop before any start, do nothing.
        if (isStopPreview) return
        mCamera?.stopPreview()
        mCameraStateCheck.closeCamera()
        isStopPreview = true
    }

    override fun startPreview() {
        // Starts only when the preview is stopped and openCamera has succeeded.
        if (!isStopPreview || isCloseCamera) return
        mCamera?.startPreview()
        mCameraStateCheck.startPreview()
        isStopPreview = false
    }

    override fun releaseCamera() {
        // Follows the same close path as a destroyed surface, but leaves the SurfaceTexture alone.
        closeAndStopPreview()
    }


}
