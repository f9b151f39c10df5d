package com.zenretra.facesdk.camera

import android.graphics.Matrix
import android.util.Size
import android.view.TextureView
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.handler.mainSafeCheck

/**
 * 预览画面变换：居中裁剪（center crop）
 *
 * A TextureView stretches the camera's buffer over the whole view, and the camera itself turns
 * the picture by `params.rotation` (Camera.setDisplayOrientation). So the matrix only scales about
 * the view's centre, so that the rotated preview (width x height, swapped for 90 and 270) keeps its
 * aspect and covers the view; what sticks out is cropped.
 */
object CameraTransformHelper {

    fun transform(textureView: TextureView?, params: OpenCameraParams, surfaceSize: Size) {
        textureView ?: return
        val viewWidth = surfaceSize.width.toFloat()
        val viewHeight = surfaceSize.height.toFloat()
        if (viewWidth <= 0f || viewHeight <= 0f || params.width <= 0 || params.height <= 0) return

        val isSwap = params.rotation % 180 != 0
        val previewWidth = (if (isSwap) params.height else params.width).toFloat()
        val previewHeight = (if (isSwap) params.width else params.height).toFloat()

        // Scale that makes the preview cover the view, then the stretch the view already applies
        // is undone axis by axis.
        val scale = maxOf(viewWidth / previewWidth, viewHeight / previewHeight)
        val matrix = Matrix()
        matrix.setScale(
            previewWidth * scale / viewWidth,
            previewHeight * scale / viewHeight,
            viewWidth / 2f,
            viewHeight / 2f
        )
        // Views may only be touched on the main thread; reopening runs on a worker thread.
        mainSafeCheck(textureView, Runnable { textureView.setTransform(matrix) })
    }
}
