package com.zenretra.facesdk.camera.helper

import androidx.annotation.WorkerThread
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 拍照：getCaptureData 等待下一帧预览数据
 *
 * The camera's frame callback checks [isCapture] and, while it is set, hands the frame to
 * [capture]; [getCaptureData] sets it and waits for that frame.
 */
class CameraCaptureHelper {

    private val mIsCapture = AtomicBoolean(false)

    private var mLatch: CountDownLatch? = null
    private var mCaptureData: ByteArray? = null

    /**
     * true while a [getCaptureData] call waits for a frame
     */
    fun isCapture(): AtomicBoolean = mIsCapture

    /**
     * 同步返回下一帧数据
     *
     * @param timeout 最大等待时长，单位 ms
     * @return 拍照数据，超时为 null
     */
    @WorkerThread
    fun getCaptureData(timeout: Long): ByteArray? {
        val latch = CountDownLatch(1)
        synchronized(this) {
            mCaptureData = null
            mLatch = latch
            mIsCapture.set(true)
        }
        try {
            latch.await(timeout, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        synchronized(this) {
            mIsCapture.set(false)
            mLatch = null
            val data = mCaptureData
            mCaptureData = null
            return data
        }
    }

    /**
     * 交出一帧数据：only the first frame after [getCaptureData] armed it is taken.
     */
    fun capture(data: ByteArray) {
        synchronized(this) {
            val latch = mLatch ?: return
            if (!mIsCapture.compareAndSet(true, false)) return
            mCaptureData = data
            latch.countDown()
        }
    }
}
