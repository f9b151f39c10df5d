/*
 * Runs two-press fingerprint enrollment on a worker thread: each press is captured and turned into
 * features in buffer 1, then buffer 2, after which the two are merged into a model and uploaded as
 * bytes. Each hardware step's code is turned into a message for onUpdateState, and the finished
 * template goes to onExtractSuccess. startEntry resets state and posts a loop that repeats extract
 * every 100 ms while retry is on and stopEntry has not been called.
 */
package com.zenretra.facesdk.fingerprint

import android.os.Handler
import android.os.SystemClock
import androidx.annotation.WorkerThread
import com.zenretra.facesdk.fingerprint.Fingerprint.Companion.ACTION_GEN_CHAR
import com.zenretra.facesdk.fingerprint.Fingerprint.Companion.ACTION_GET_IMAGE
import com.zenretra.facesdk.fingerprint.Fingerprint.Companion.ACTION_REG_MODEL
import com.zenretra.facesdk.fingerprint.Fingerprint.Companion.ACTION_UP_CHAR
import com.zenretra.facesdk.fingerprint.listener.OnFingerprintEntryListener
import com.zenretra.facesdk.fingerprint.serialport.AsyncFingerprint

class FingerprintEntry(private val mAsyncFingerprint: AsyncFingerprint) {

    companion object {
        const val GET_IMAGE_RESULT_EXTRACT_FAILURE = 100

        //请再次放下手指
        const val GET_IMAGE_RESULT_PUT_DOWN_AGAIN = 102

        //请抬起手指
        const val GET_IMAGE_RESULT_LIFT = 101
    }

    /**
     * The buffer the next PSGenChar fills: 1 for the first press, 2 for the second; resetExtract
     * sets it back to 1.
     */
    private var mEntryBufferId = 1
    @Volatile
    private var mListener: OnFingerprintEntryListener? = null
    /**
     * Counts no-finger readings in the second pass; five of them are treated as the finger having
     * left the reader.
     */
    private var mNoFingersCount = 0

    //是否停止提取
    @Volatile
    private var isStopEntry = false

    /**
     * 开始提取
     * @param isRetry 提取失败是否需要重新提取
     * @param workHandler 工作线程handler
     * @param listener 回调
     */
    fun startEntry(
        isRetry: Boolean,
        workHandler: Handler,
        listener: OnFingerprintEntryListener
    ) {
        mListener = listener
        resetExtract()
        isStopEntry = false

        // 1. 轮询指纹是否获取
        // 2. 获取图像, 获取成功继续，获取失败进行轮询
        // 3. 生成特征属性（第一和第二次生成特征值成功之后, 合成模板），不成功就进行之前的流程
        // 4. 生成指纹模版
        // 5. 生成指纹特征点
        val r: Runnable = object : Runnable {
            override fun run() {
                // extract returns true only after a model is uploaded. With isRetry false the run
                // ends at the first false result, even one that only waits for the finger to lift.
                // isStopEntry is checked only between attempts.
                while (!extract() && isRetry && !isStopEntry) {
                    //若合成特征失败，则等100毫秒继续从第一步开始执行指纹采集、合成流程
                    SystemClock.sleep(100)
                }
            }
        }
        workHandler.post(r)
    }

    /**
     * Clearing the listener mutes callbacks from an attempt that is still running.
     */
    fun stopEntry() {
        isStopEntry = true
        mListener = null
    }

    /**
     * 开始提取
     */
    @WorkerThread
    private fun extract(): Boolean {
        //获取图像
        val getImageResult: Int = mAsyncFingerprint.PSGetImage()
        //处理回调
        //判断是否是两下录入一个指纹模板
        if (mEntryBufferId == 2) {
            // A reading of 0 before five no-finger readings gets the lift prompt and is dropped,
            // so the first press is not captured twice. Example: five no-finger readings stay
            // silent for four, then prompt to put the finger down again; the next 0 goes on to
            // PSGenChar(2).
            when (getImageResult) {
                0 -> {
                    if (mNoFingersCount < 5) {
                        //手指没有离开
                        callback(ACTION_GET_IMAGE, getImageResult)
                        return false
                    } else {
                        //手指离开
                        callback(ACTION_GET_IMAGE, getImageResult)
                    }
                }
                FingerprintMatch.RESULT_NO_FINGERPRINT -> {
                    //没有手指
                    mNoFingersCount++
                    if (mNoFingersCount < 5) {
                        //一段一段时间之后，继续执行
                        return false
                    } else {
                        //提示再次放下手指
                        callback(ACTION_GET_IMAGE, GET_IMAGE_RESULT_PUT_DOWN_AGAIN)
                    }
                }
                else -> {
                    callback(ACTION_GET_IMAGE, getImageResult)
                }
            }
        } else {
            callback(ACTION_GET_IMAGE, getImageResult)
        }
        if (getImageResult != 0) {
            return false
        }
        //生成指纹特征
        val genCharResult: Int = mAsyncFingerprint.PSGenChar(mEntryBufferId)
        callback(ACTION_GEN_CHAR, genCharResult)
        if (genCharResult != 0) {
            return false
        }
        //进行了两次提取，则合成指纹模版
        if (mEntryBufferId == 1) {
            mEntryBufferId = 2
            return extract()
        }

        //合成模版
        val regModelResult: Int = mAsyncFingerprint.PSRegModel()
        callback(ACTION_REG_MODEL, regModelResult)
        // A failed merge discards both buffers and the no-finger count, so the next attempt starts
        // from the first press.
        if (regModelResult != 0) {
            //重置数据，重头再来
            resetExtract()
            return false
        }
        //生成指纹特征点
        val model: ByteArray? = mAsyncFingerprint.PSUpChar()
        // After a null upload the buffer stays at 2 and the count at five or more, so a retry
        // captures only a new second press.
        if (model != null) {
            mListener?.onExtractSuccess(model)
        } else {
            mListener?.onUpdateState(ACTION_UP_CHAR, "指纹提取失败", -1)
        }
        return model != null
    }

    /**
     * 回调
     */
    private fun callback(action: Int, result: Int) {
        // Only these three actions are reported here; the upload result goes to the listener
        // directly from extract.
        when (action) {
            ACTION_GET_IMAGE -> mListener?.onUpdateState(
                action,
                getGETImageMsg(result),
                result
            )
            ACTION_GEN_CHAR -> mListener?.onUpdateState(
                action,
                genCharMsg(result),
                result
            )
            ACTION_REG_MODEL -> mListener?.onUpdateState(
                action,
                regModelMsg(result),
                result
            )
        }
    }

    private fun getGETImageMsg(getImageResult: Int?): String {
        // Code 0 and GET_IMAGE_RESULT_LIFT share the lift prompt. Unlisted codes get "unknown"
        // here, while genCharMsg and regModelMsg return an empty string for them.
        return when (getImageResult) {
            0 -> {
                "请抬起手指"
            }
            1 -> {
                "数据错误"
            }
            2 -> {
                "请放下手指"
            }
            3 -> {
                "录入失败"
            }
            GET_IMAGE_RESULT_PUT_DOWN_AGAIN -> {
                "请再次放下手指"
            }
            GET_IMAGE_RESULT_LIFT -> {
                "请抬起手指"
            }
            else -> {
                "未知"
            }
        }
    }

    private fun genCharMsg(genCharResult: Int?): String {
        return when (genCharResult) {
            0 -> {
                "特征值生成成功"
            }
            1 -> {
                "数据错误"
            }
            6 -> {
                "指纹不清晰，无法生成特征值"
            }
            7 -> {
                "指纹特征点太少，无法生成特征值"
            }
            21 -> {
                "没有有效指纹数据"
            }
            else -> {
                ""
            }
        }
    }

    private fun regModelMsg(regModelResult: Int?): String {
        return when (regModelResult) {
            0 -> {
                "指纹模版合成成功"
            }
            1 -> {
                "数据错误"
            }
            10 -> {
                "指纹模版合成失败，请确保两次按下的手指是同一只"
            }
            else -> {
                ""
            }
        }
    }

    private fun resetExtract() {
        mEntryBufferId = 1
        mNoFingersCount = 0
    }
}
