/*
 * Manages one legacy android.hardware.Camera per camera kind, with one VL and one IR manager, each
 * built lazily from the size helper's open params. openCamera opens and configures the device.
 * startPreview stores the view and callback, then previews at once or waits for the texture
 * listener. preview sizes the callback buffer, fits the view transform and starts frames. Each
 * frame is copied, its buffer requeued, and the copy handed to the callback and, when a capture is
 * pending, to the capture helper. The state check can drive reopenCamera or report errors, and
 * stopPreview, closeCamera and releaseCamera undo this setup.
 */
package com.zenretra.facesdk.camera

import android.annotation.SuppressLint
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Size
import android.view.TextureView
import androidx.annotation.WorkerThread
import androidx.lifecycle.DefaultLifecycleObserver
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.camera.helper.CameraCaptureHelper
import com.zenretra.facesdk.camera.listener.ICameraCallback
import com.zenretra.facesdk.camera.listener.ICameraStateCallback
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.mainSafeDelayed
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint

class CommonCameraManager private constructor(
    private var mOpenCameraParams: OpenCameraParams,
) : DefaultLifecycleObserver {

    companion object {

        @Volatile
        @SuppressLint("StaticFieldLeak")
        private var VL_INSTANCE: CommonCameraManager? = null

        @Volatile
        @SuppressLint("StaticFieldLeak")
        private var IR_INSTANCE: CommonCameraManager? = null

        @JvmStatic
        fun getVLCameraManager(): CommonCameraManager {
            // Double-checked locking: the unlocked read serves callers once the instance exists,
            // and the second read inside synchronized stops two threads that both saw null from
            // building two managers; @Volatile makes the assignment visible to the unlocked read.
            return VL_INSTANCE ?: synchronized(this) {
                VL_INSTANCE ?: CommonCameraManager(
                    CameraSizeHelper.getInstance().getVLOpenParams()
                ).also {
                    VL_INSTANCE = it
                }
            }
        }

        @JvmStatic
        fun getIRCameraManager(): CommonCameraManager {
            return IR_INSTANCE ?: synchronized(this) {
                IR_INSTANCE ?: CommonCameraManager(
                    CameraSizeHelper.getInstance().getIROpenParams()
                ).also {
                    IR_INSTANCE = it
                }
            }
        }

    }

    /**
     * 存放 Capture 值的缓冲区
     */
    private var mCaptureHelper: CameraCaptureHelper = CameraCaptureHelper()

    private var mCamera: Camera? = null
    private var mPreviewBuffer: ByteArray? = null

    /**
     * 第一次收到摄像头数据
     */
    private var isFirstPreview: Boolean = true

    /**
     * The check is configured from the same open params (reopen count and both timeouts), and its
     * callback is the only path into reopenCamera from this class.
     */
    private val mCameraStateCheck: CameraStateCheck =
        CameraStateCheck.Builder(object : ICameraStateCallback {
            override fun onReopenCamera() {
                reopenCamera()
            }

            override fun onCameraError() {
                mCameraCallback?.onCameraError()
            }

            override fun getCameraType(): CameraType {
                return mOpenCameraParams.cameraType
            }

        })
            .setCameraMaxReopenCount(mOpenCameraParams.cameraMaxReopenCount)
            .setCameraPreviewCallbackTimeout(mOpenCameraParams.cameraPreviewCallbackTimeout)
            .setOpenCameraTimeout(mOpenCameraParams.openCameraTimeout)
            .build()

    /**
     * Camera 预览数据回调
     */
    private val mPreviewCallback: Camera.PreviewCallback = object : Camera.PreviewCallback {
        override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
            // The copy is needed because the same array is handed back to the camera on the next
            // step and refilled by the following frame, so listeners must never hold the original.
            val newData = data!!.clone()

            // 必须要重新放入 buffer
            mCamera?.addCallbackBuffer(mPreviewBuffer)

            //传出去
            mCameraCallback?.onCameraPreview(newData)

            // stopPreview sets this back to true, so onCameraOpenSuccess fires once per preview
            // start, on its first frame.
            if (isFirstPreview) {
                isFirstPreview = false
                mCameraCallback?.onCameraOpenSuccess()
            }

            // Only frames arriving while the helper's flag is set reach it; getCaptureData waits
            // on the helper for such a frame.
            if (mCaptureHelper.isCapture().get()) {
                mCaptureHelper.capture(newData)
            }
        }
    }

    /**
     * stopPreview runs first, and closeCamera calls it again only when a camera is open, so both
     * are harmless when nothing is open.
     */
    fun releaseCamera() {
        stopPreview()
        closeCamera()
        mPreviewBuffer = null
    }

    @WorkerThread
    fun getCaptureData(timeout: Long = 200): ByteArray? {
        return mCaptureHelper.getCaptureData(timeout)
    }

    /**
     * 重新打开摄像头
     */
    private fun reopenCamera() {
        // Taken before closeCamera, whose stopPreview clears them.
        val textureView = mTextureView
        val cameraCallback = mCameraCallback
        closeCamera()
        // Close, wait one second, open, then wait one more second before preview. Preview restarts
        // with the texture view and callback set before the close, if there were any.
        mainSafeDelayed(this, 1000, SafeRunnable {
            openCamera()

            //间隔一秒后再重新开启预览
            mainSafeDelayed(this, 1000, SafeRunnable {
                if (textureView != null && cameraCallback != null) {
                    startPreview(
                        textureView, cameraCallback
                    )
                }
            })
        })
    }

    fun openCamera() {
        // Calling this while a camera is open does nothing. An open failure is logged, a camera
        // that opened is released, and mCamera stays null.
        if (mCamera != null) {
            logInfo("CommonCameraManager 相机已经打开")
            return
        }
        var camera: Camera? = null
        try {
            // getCameraId throws for any other camera type before Camera.open runs, and the catch
            // below only logs that.
            mCamera = Camera.open(getCameraId()).also {
                camera = it
                setCameraParameters(it)
                it.setDisplayOrientation(mOpenCameraParams.rotation)
                logInfo("CommonCameraManager 打开相机")
            }
        } catch (it: java.lang.Exception) {
            sysPrint(it)
            // camera is assigned only after Camera.open returned, so this release runs just when
            // configuration failed afterwards; mCamera was never assigned because the also block
            // threw first.
            camera?.release()
        }
    }

    fun closeCamera() {
        mCamera?.let {
            try {
                // stopPreview also clears the stored view and callback. If release throws, mCamera
                // keeps the old reference and openCamera will treat the camera as open.
                stopPreview()
                it.release()
                mCamera = null
                logInfo("CommonCameraManager 关闭相机")
            } catch (it: Exception) {
                sysPrint(it)
            }
        }
    }

    /**
     * Camera 数据回调数据缓冲区
     */
    private fun setPreviewBuffer() {
        val bytesPerPixel = 3
        val w: Int = mOpenCameraParams.width
        val h: Int = mOpenCameraParams.height
        // Size is width × height × 3 / 2, twelve bits per pixel as in the default NV21 preview
        // format; for 640 × 480 that is 460800 bytes.
        val previewBufferSize = w * h * bytesPerPixel / 2
        // A null buffer counts as size 0, so it is always allocated; an existing buffer of the
        // right size is reused.
        if ((mPreviewBuffer?.size ?: 0) != previewBufferSize) {
            mPreviewBuffer = ByteArray(previewBufferSize)
        }
    }

    /**
     * 设置相机参数
     */
    private fun setCameraParameters(camera: Camera) {
        // The getter returns a copy, so changes take effect only when assigned back on the last
        // step.
        camera.parameters?.let {
            // 打印摄像头支持的预览尺寸
            if (FaceSdkApplication.instance().config.isDebug) {
                val cameraSizeStr = StringBuilder()
                for (size in it.supportedPreviewSizes) {
                    cameraSizeStr.append("[width: ${size.width} height: ${size.height}]  ")
                }
                logInfo("相机预览尺寸 $cameraSizeStr")
            }

            it.setPreviewSize(mOpenCameraParams.width, mOpenCameraParams.height)
            // An unsupported preview size makes this assignment throw, and openCamera catches and
            // logs it and releases the camera.
            camera.parameters = it
        }
    }

    private fun getCameraId(): Int {
        val cameraType = mOpenCameraParams.cameraType
        // VL opens the back-facing id and IR the front-facing id; any other type throws.
        return when (cameraType) {
            CameraType.CAMERA_TYPE_VL ->
                Camera.CameraInfo.CAMERA_FACING_BACK
            CameraType.CAMERA_TYPE_IR ->
                Camera.CameraInfo.CAMERA_FACING_FRONT
            else -> {
                throw IllegalStateException("只支持打开 CameraType.CAMERA_TYPE_VL 和 CameraType.CAMERA_TYPE_IR 类型的相机")
            }
        }
    }

    private var mTextureView: TextureView? = null
    private var mCameraCallback: ICameraCallback? = null
    /**
     * (0, 0) means not yet known; it is filled from the view in preview or from the available
     * callback.
     */
    private var mSurfaceDimens: Size = Size(0, 0)
    /**
     * Set when startPreview found no surface yet, so the available callback knows to start
     * preview.
     */
    private var isWaitSurfaceTextureAvailable: Boolean = false

    /**
     * 开始预览
     */
    fun startPreview(textureView: TextureView, cameraCallback: ICameraCallback) {
        logInfo("CommonCameraHelper ----- startPreview")

        mCameraCallback = cameraCallback
        mTextureView = textureView

        // The texture is null until the view is attached and laid out; the listener then calls
        // preview.
        val surfaceTexture = textureView.surfaceTexture
        if (surfaceTexture != null) {
            preview(surfaceTexture)
        } else {
            isWaitSurfaceTextureAvailable = true
        }
        textureView.surfaceTextureListener = mSurfaceTextureListener
    }

    /**
     * 预览
     */
    private fun preview(surfaceTexture: SurfaceTexture) {
        // 初始化 PreView 尺寸
        // 当前线程还未绘制完成，无法获取到尺寸，此时拿到的是【0,0】
        if (mSurfaceDimens.width == 0 && mSurfaceDimens.height == 0) {
            val textureView = mTextureView
            if (textureView != null) {
                mSurfaceDimens = Size(textureView.width, textureView.height)
            }
        }

        CameraTransformHelper.transform(mTextureView, mOpenCameraParams, mSurfaceDimens)

        try {
            mCamera?.apply {
                // Order matters: the buffer is sized before it is queued and the callback is
                // registered before startPreview, so the first frame already has a buffer.
                setPreviewBuffer()
                setPreviewCallbackWithBuffer(mPreviewCallback)
                addCallbackBuffer(mPreviewBuffer)
                setPreviewTexture(surfaceTexture)
                startPreview()
            }
        } catch (e: Exception) {
            sysPrint(e)
        }
    }

    fun stopPreview() {
        try {
            // Reset here so the next preview's first frame reports open success again.
            isFirstPreview = true

            // 停止摄像头
            mCamera?.apply {
                // The frame callback is detached before the camera stops, and the buffer is
                // dropped so preview reallocates it.
                setPreviewCallbackWithBuffer(null)
                addCallbackBuffer(null)
                stopPreview()
                mPreviewBuffer = null
            }


            // Cleared even when no camera is open, which is why reopenCamera copies them before
            // closing.
            mTextureView = null
            mCameraCallback = null
        } catch (e: Exception) {
            sysPrint(e)
        }
    }

    private val mSurfaceTextureListener: TextureView.SurfaceTextureListener =
        object : TextureView.SurfaceTextureListener {

            /**
             * onSurfaceTextureAvailable:只在surface创建的时候调用一次,因为不管怎么样，surface都不会再创建！只会调用一次！
             */
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture, width: Int, height: Int
            ) {
                logInfo("CommonCameraHelper ----- available")

                // The size is recorded even when no preview is pending, so a later preview uses
                // it.
                mSurfaceDimens = Size(width, height)

                // The flag is cleared before preview so a later available event cannot start
                // preview twice.
                if (isWaitSurfaceTextureAvailable) {
                    isWaitSurfaceTextureAvailable = false
                    preview(surface)
                }
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture, width: Int, height: Int
            ) {
                logInfo("CommonCameraHelper ----- onSurfaceTextureSizeChanged")
                // Only the view transform is recomputed; the camera keeps running with its
                // configured preview size.
                CameraTransformHelper.transform(
                    mTextureView, mOpenCameraParams, Size(width, height)
                )
            }

            /**
             * onSurfaceTextureDestroyed:摧毁时调用！
             */
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                logInfo("CommonCameraHelper ----- destroyed")
                stopPreview()
                // Returning true lets the view release the SurfaceTexture; nothing else does.
                return true
            }

            /**
             * onSurfaceTextureUpdated:当surface有重绘的时候就会调用！
             */
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
}
