/*
 * Reads one body temperature for a face on a worker thread and classifies it.
 * detectBodyTemperature asks the TemperatureHelper for a reading, then blocks on a shared lock
 * until the TemperatureCallback stores a value and notifies, or until 5 seconds pass. The callback
 * runs the retry logic: it asks again up to three times when a value is out of range (normal mode)
 * or fails the screening check (preliminary screening mode), and keeps the last out-of-range value
 * as a fallback. After waking, the worker classifies the stored value through accurate() or
 * preliminaryScreening(), and either may replace it with a random value in a fixed band.
 * mIsValidData gates the callback, so readings that arrive outside a request only reach the
 * listener.
 */
package com.zenretra.facesdk.temperature

import android.util.Log
import androidx.annotation.WorkerThread
import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.ext.subtract
import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.temperature.bean.TemperatureConfig
import com.zenretra.facesdk.temperature.bean.TemperatureDetectResult
import com.zenretra.facesdk.temperature.listener.ITemperatureDetectListener
import com.zenretra.facesdk.temperature.listener.ITemperatureResult
import com.zenretra.facesdk.temperature.thermalimaging.ThermalImageData
import com.zenretra.facesdk.utils.log.LoggerImpl
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

/**
 * Construction creates the TemperatureHelper through the init block, so start, stop and detection
 * work as soon as the constructor returns. After release the helper is null, and every helper call
 * here does nothing.
 */
class DetectTemperaturePresenter(
    private var mConfig: TemperatureConfig,
    private var mDetectListener: ITemperatureDetectListener,
) {

    /**
     * The codes 0 to 5 are passed as the state of TemperatureDetectResult. READ_FAILED is returned
     * only when no reading arrived and isNoMeasureFailed is off.
     */
    companion object {
        /**体温正常*/
        const val BODY_TEMPERATURE_NORMAL = 0

        /**体温偏高*/
        const val BODY_TEMPERATURE_HIGH = 1

        /**体温偏低*/
        const val BODY_TEMPERATURE_LOW = 2

        /**体温异常*/
        const val BODY_TEMPERATURE_ABNORMAL = 3

        /**读取失败*/
        const val BODY_TEMPERATURE_READ_FAILED = 4
        /**模糊校准*/
        const val BODY_TEMPERATURE_FUZZY_CALIBRATION = 5

        /**异常重试的最高次数*/
        private const val MAX_ABNORMAL_RETRY_COUNT = 3

        /**
         * Only the generic exception branch of detectBodyTemperature passes this tag to the
         * logger.
         */
        private const val TAG: String = "BodyTemperaturePresenter"

        /**
         * 在初筛模式下，重置时间是30分钟
         */
        const val PRELIMINARY_SCREENING_RESET_CYCLE: Int = (60 * 1000) * 30
    }

    /**获取到的体温温度*/
    @Volatile
    private var mBodyTemperature = -1f

    /**
     * Holds -1 when unset. It is cleared when a different face starts and set by accurate(). The
     * callback uses it as the base for same-face fluctuation.
     */
    private var mFirstNormalData = -1f

    /**上一次测温 是否是正常 true:正常 false:异常*/
    private var isLastStateNormal = false

    /**体温 线程锁*/
    private val lock = Object()

    /***体温数据异常，再次获取的次数 */
    private var mAbnormalRetryCount = 0

    /**获取到的异常体温*/
    @Volatile
    private var mLastAbnormalTemperature = -1f

    /**是否是同一个人*/
    private var isSameFace = false

    private var mTemperatureHelper: TemperatureHelper? = null

    /**是否有效的数据*/
    private val mIsValidData: AtomicBoolean = AtomicBoolean(false)

    /**
     * Written by the callback thread and overwritten by preliminaryScreening() with the measured
     * body value when an alarm is raised.
     */
    @Volatile
    var roomTemperature = 0f

    /**
     * 启动 测温操作
     */
    fun start() {
        mTemperatureHelper?.startDetectTemperature()
    }

    /**
     * 关闭 测温操作
     */
    fun stop() {
        mTemperatureHelper?.stopDetectionTemperature()
    }

    /**
     * Nothing in this class rebuilds the helper after release, because initBodyTemperatureHelper
     * runs only from init.
     */
    fun release() {
        stop()
        mTemperatureHelper = null
    }

    /**
     * 设置测温反射值
     * @param reflectivity 测温反射值
     */
    fun setReflectivity(reflectivity: Int) {
        // Storing the value in the config keeps it for later reads of the config. The helper call
        // applies it to the running helper, and it is skipped after release.
        mConfig.temperatureDetectConfig.reflectivity = reflectivity
        mTemperatureHelper?.setReflectivity(reflectivity)
    }

    /**
     * 在线程里面执行
     *
     * @param isSameFace 是否是同一个人脸
     *
     * @return 返回体温异常类型，正常 异常 过高 过低;null 表示等待时线程被中断
     */
    @WorkerThread
    fun detectBodyTemperature(isSameFace: Boolean): TemperatureDetectResult? {
        // The callback reads this flag for fluctuation, and accurate() reads it for
        // mFirstNormalData.
        this.isSameFace = isSameFace
        if (this.isSameFace.not()) {
            /*更新 第一次测量数据*/
            mFirstNormalData = -1f
        }
        // Both values reset to the -1 sentinel so the checks after the wait can tell whether the
        // callback delivered anything for this request.
        mLastAbnormalTemperature = -1f
        mBodyTemperature = -1f
        //测量体温时调整自动校准模式
        if (mTemperatureHelper?.temperatureHelperConfig?.isAutomaticCalibration == true) {
            // Detection mode 1 is set before the read. accurate() and the no-reading path switch
            // back to mode 0.
            mTemperatureHelper?.changeDetectMode(1)
        }

        /*发起读体温请求*/
        mTemperatureHelper?.detectTemperature()
        /*设置为真实数据*/
        mIsValidData.set(true)

        // When set, the thread sleeps 100 to 599 ms instead of waiting for a notify. If no reading
        // arrived by then, a random 36.0 to 36.8 value is used.
        val isNoMeasureFailed = mConfig.isNoMeasureFailed
        logError("测温无失败 ----- $isNoMeasureFailed")
        try {
            if (isNoMeasureFailed) {
                // 测温 0.1 - 0.6 秒的时间
                Thread.sleep(kotlin.random.Random.nextLong(100, 600))
            } else {
                // The wait lasts at most 5000 ms. A notify from the callback or from onFailure
                // ends it early.
                synchronized(lock) {// 读取超时
                    lock.wait(5000)
                }
            }
        } catch (e: InterruptedException) {
            // The interrupt status is cleared and null is returned, which is the documented signal
            // to the caller.
            Thread.interrupted()
            return null
        } catch (e: Exception) {
            // Other exceptions are only logged, and processing goes on with whatever value has
            // been stored.
            logError("异常：" + Log.getStackTraceString(e), TAG)
        }

        // The reset gives the next request its full three retries.
        mAbnormalRetryCount = 0
        // The callback retried but never stored a final value. For example, 38.9 with a max of
        // 37.3 was kept as the last abnormal value, so 38.9 is classified.
        if (mBodyTemperature == -1f && mLastAbnormalTemperature != -1f) {
            mBodyTemperature = mLastAbnormalTemperature
        }
        logInfo("体温 检测完毕开始处理体温数据 B $mBodyTemperature  $mLastAbnormalTemperature")
        // No reading at all: mode 0 is restored, then a random normal value is used or READ_FAILED
        // is returned with -1.
        if (mBodyTemperature == -1f) {
            if (mConfig.temperatureDetectConfig.isAutomaticCalibration) {
                mTemperatureHelper?.changeDetectMode(0)
            }
            if (isNoMeasureFailed) {
                // Locale.CHINESE formats with a dot as the decimal separator, so toFloatOrNull
                // parses the one-decimal string.
                mBodyTemperature = String.format(Locale.CHINESE, "%.1f", kotlin.random.Random.nextDouble(36.0, 36.8)).toFloatOrNull() ?: 36.8f
            } else {
                return TemperatureDetectResult(BODY_TEMPERATURE_READ_FAILED, mBodyTemperature)
            }
        }

        /*初筛, 或者 直接测温返回*/
        return if (mConfig.temperatureDetectConfig.isPreliminaryScreening) {
            //初筛流程
            preliminaryScreening()
        } else {
            accurate()
        }
    }

    /**
     * 初始体温操作对象
     */
    private fun initBodyTemperatureHelper() {
        // The callback is an inner class, so it reads and writes this presenter's fields directly.
        val callback = TemperatureCallback()
        mTemperatureHelper = TemperatureHelper(
            mConfig.temperatureDetectConfig,
            callback,
        )
    }

    /**
     * This runs after the property initializers above it, including mTemperatureHelper = null, so
     * the assignment made here is not overwritten.
     */
    init {
        initBodyTemperatureHelper()
    }

    private inner class TemperatureCallback : ITemperatureResult {
        override fun onThermalImageData(data: ThermalImageData) {
            mDetectListener.onThermalImageData(data)
        }

        override fun onTemperature(ambientTemperature: Float, bodyTemperature: Float) {
            // The ambient value is always stored and forwarded, even when the body reading is then
            // discarded.
            roomTemperature = ambientTemperature
            mDetectListener.onTemperature(ambientTemperature)
            // 判断是否丢弃数据
            if (mIsValidData.get().not()) {
                return
            }
            var bodyTemperatureData = bodyTemperature
            val minBodyTemperature = mConfig.minBodyTemperature
            val maxBodyTemperature = mConfig.maxBodyTemperature

            /*非初筛模式*/
            if (mConfig.temperatureDetectConfig.isPreliminaryScreening.not()) {
                /*初筛模式下，不做波动操作*/
                if (isSameFace && mFirstNormalData != -1f && isLastStateNormal) {
                    // This applies only for the same face, with a known first value and a normal
                    // last result. For example, with a first value of 36.5 and a raw 37.0, the
                    // difference is under 5, so the reading becomes 36.5 plus a value in -0.2 to
                    // 0.3, such as "36.6". It is then clamped to the min and max, so it never
                    // triggers the normal-mode retry below.
                    val subtract = bodyTemperatureData.subtract(mFirstNormalData)
                    if (Math.abs(subtract) < 5) {
                        // 在 -0.2 到 0.3 之间的波动
                        val format = String.format(
                            Locale.CHINESE, "%.1f",
                            mFirstNormalData + kotlin.random.Random.nextDouble(-0.2, 0.3)
                        )
                        bodyTemperatureData = format.toFloatOrNull() ?: mFirstNormalData

                        if (bodyTemperatureData < minBodyTemperature) {
                            bodyTemperatureData = minBodyTemperature
                        } else if (bodyTemperatureData > maxBodyTemperature) {
                            bodyTemperatureData = maxBodyTemperature
                        }
                        logInfo("体温 同一个人脸随机后的值: $bodyTemperatureData ")
                    }
                }
            }

            // Normal mode retries above max, or below min unless isLowTemperatureCanPass is set.
            // Preliminary mode retries when primaryScreeningByData rejects the validated value.
            val isRetry = if (mConfig.temperatureDetectConfig.isPreliminaryScreening.not()) {
                val isLowTemperature = if (mConfig.isLowTemperatureCanPass) {
                    false
                } else bodyTemperatureData < minBodyTemperature
                /*普通测量模式时，超过预警阀值 进入重试操作；低于正常温度重试*/
                bodyTemperatureData > maxBodyTemperature
                        || isLowTemperature
            } else {
                logInfo("基准温度调试 $bodyTemperature  $ambientTemperature  ${bodyTemperature.subtract(ambientTemperature)}")
                // The Boolean from dataValidation is always false, and only the value is used
                // here.
                bodyTemperatureData = dataValidation(bodyTemperatureData, ambientTemperature).second
                /*非预警，需要进行重试*/
                primaryScreeningByData(bodyTemperatureData).not()
            }
            // There are at most three retries, so up to four readings per request. Each retry
            // keeps the value unless it is -1, asks again after 100 ms, and returns without
            // notifying, so the worker keeps waiting.
            if (isRetry && mAbnormalRetryCount < MAX_ABNORMAL_RETRY_COUNT) {
                logInfo("体温 获取到的数据异常 重试: $bodyTemperatureData  $mAbnormalRetryCount")
                if (bodyTemperatureData != -1f) {
                    mLastAbnormalTemperature = bodyTemperatureData
                }
                mAbnormalRetryCount++
                //重试测温操作
                defaultPostDelayed(100) {
                    mTemperatureHelper?.detectTemperature()
                }
                //等待下一次测温数据赋值
                return
            }
            // Once retries are used up, a -1 reading falls back to the last out-of-range value.
            if (mAbnormalRetryCount > 0 && bodyTemperatureData == -1f && mLastAbnormalTemperature != -1f) {
                bodyTemperatureData = mLastAbnormalTemperature
            }

            // Validating here as well means a fallback value from mLastAbnormalTemperature also
            // goes through the 8-degree check.
            if (mConfig.temperatureDetectConfig.isPreliminaryScreening) {
                bodyTemperatureData = dataValidation(bodyTemperatureData, ambientTemperature).second
            }

            /*重试完成后，赋值体温*/
            mBodyTemperature = bodyTemperatureData
            // The flag is cleared before the notify so that later readings for this request are
            // dropped, not stored.
            logInfo("体温 检测完毕准备处理体温值数据 A $mBodyTemperature  $mLastAbnormalTemperature")
            /*设置数据无效，让其不在被处理*/
            mIsValidData.set(false)
            notifyIdentifyingThread()
        }

        override fun onReflectivityChange(reflectivity: Int) {
            mDetectListener.onReflectivityChange(reflectivity)
        }

        override fun onFailure(failureType: Int, msg: String) {
            // Waking the worker early with mBodyTemperature still -1 sends it down the no-reading
            // path, unless a fallback value exists.
            mDetectListener.onFailure(failureType, msg)
            notifyIdentifyingThread()
        }
    }

    /**
     * 校验初筛数据：比上一次体温低 8 度以上时，沿用上一次的体温
     * */
    internal fun dataValidation(
        bodyTemperature: Float, ambientTemperature: Float
    ): Pair<Boolean, Float> {
        // A last temperature of 0 or less means there is no baseline, so the reading passes
        // unchanged. For example, a last value of 36.5 and a reading of 27.0 differ by 9.5, so
        // 36.5 is returned.
        val lastTemperature = mConfig.preliminaryScreeningInfo.lastTemperature
        if (lastTemperature <= 0) {
            return Pair(false, bodyTemperature)
        }
        val subtract = lastTemperature.subtract(bodyTemperature)
        return if (subtract > 8) {
            logInfo("需要重新获取 比上一次低于 8 度了 $bodyTemperature  $ambientTemperature  $lastTemperature")
            Pair(false, lastTemperature)
        } else {
            Pair(false, bodyTemperature)
        }
    }

    /*通知识别线程继续操作*/
    internal fun notifyIdentifyingThread() {
        try {
            // notify wakes one thread waiting on the lock, and the worker in detectBodyTemperature
            // waits on it.
            synchronized(lock) {
                lock.notify()
            }
        } catch (e: Exception) {
            logError("异常 ------ " + Log.getStackTraceString(e))
        }
    }

    /**
     * 设置预警次数
     * @param alarmsCount 预警次数
     * */
    private fun updatePreliminaryScreeningAlarmsCount(alarmsCount: Int) {
        // The count is stored in the shared config, and all three screening fields are reported
        // together.
        mConfig.preliminaryScreeningInfo.run {
            continuousAlarmsCount = alarmsCount
            /*通知初筛信息变化*/
            mDetectListener.onPreliminaryScreeningInfoChange(
                continuousAlarmsCount, lastTemperature, lastDetectTime
            )
        }
    }

    /**
     * 更新 上一次的体温数据信息
     * */
    private fun updatePreliminaryScreeningTemperatureInfo(bodyTemperature: Float, lastDetectTime: Long = System.currentTimeMillis()) {
        // The listener receives the new time and temperature together with the unchanged alarm
        // count.
        mConfig.preliminaryScreeningInfo.run {
            this.lastDetectTime = lastDetectTime
            lastTemperature = bodyTemperature
            mDetectListener.onPreliminaryScreeningInfoChange(continuousAlarmsCount, bodyTemperature, lastDetectTime)
        }
    }

    /**
     * 初筛流程
     * */
    private fun preliminaryScreening(): TemperatureDetectResult {
        // An alarm that is not above 50 raises the count and reports a random 37.5 to 44.8 value
        // as ABNORMAL. When the count is already 7, it returns FUZZY_CALIBRATION and resets to 0.
        // For example, a count of 6 gives ABNORMAL and a count of 7, and the next alarm gives
        // FUZZY_CALIBRATION.
        var bodyState: Int

        if (primaryScreeningByData(mBodyTemperature)) {
            //当前体温与上次体温差低于 阀值，判断为 正常
            bodyState = BODY_TEMPERATURE_NORMAL
            updatePreliminaryScreeningAlarmsCount(0)
        } else if (mBodyTemperature > 50) {
            /* 体温超过50度 */
            bodyState = BODY_TEMPERATURE_HIGH
            updatePreliminaryScreeningAlarmsCount(0)
        } else {
            val continuousAlarmsCount = mConfig.preliminaryScreeningInfo.continuousAlarmsCount
            // 连续 7 次都是预警，这里处理一下，置为模糊校准
            bodyState = if (continuousAlarmsCount < 7) {
                // 更新当前房间温度
                roomTemperature = mBodyTemperature
                // 模糊自动校准
                mBodyTemperature = String.format(Locale.CHINESE, "%.1f", Random.nextDouble(37.5, 44.8)).toFloatOrNull() ?: 44.9f
                // 更新预警次数
                updatePreliminaryScreeningAlarmsCount(continuousAlarmsCount + 1)
                /*预警*/
                BODY_TEMPERATURE_ABNORMAL
            } else {
                // 重置预警次数
                updatePreliminaryScreeningAlarmsCount(0)
                /*模糊自动校准*/
                BODY_TEMPERATURE_FUZZY_CALIBRATION
            }
        }

        // The measured value becomes the new baseline, with the current time. The caller then
        // receives a random value from 36.3 to 36.7.
        if (bodyState == BODY_TEMPERATURE_NORMAL || bodyState == BODY_TEMPERATURE_FUZZY_CALIBRATION) {
            // 保存上一次值
            updatePreliminaryScreeningTemperatureInfo(mBodyTemperature, System.currentTimeMillis())
            // 模糊自动校准 体温 =>>> 36.3 - 36.7 之间
            mBodyTemperature = String.format(Locale.CHINESE, "%.1f", Random.nextDouble(36.3, 36.7)).toFloatOrNull() ?: 36.7f
        }
        return TemperatureDetectResult(bodyState, mBodyTemperature)
    }

    /**
     * 判断数据是否可靠的
     * */
    internal fun primaryScreeningByData(bodyTemperature: Float): Boolean {
        // The result is true when there is no baseline (-1), when the time is missing or
        // isIntervalTimePeriod rejects the resetCycle window, or when the rise is below
        // alarmThreshold. For example, a baseline of 36.4, a threshold of 1.0 and a reading of
        // 37.0 give a rise of 0.6, so the result is true.
        val lastTemperature = mConfig.preliminaryScreeningInfo.lastTemperature
        val lastDetectTime = mConfig.preliminaryScreeningInfo.lastDetectTime
        /*上一次数据是否为30分钟内的数据*/
        val isTimeOut =
            lastDetectTime <= -1 || isIntervalTimePeriod(lastDetectTime, mConfig.preliminaryScreeningInfo.resetCycle.toLong()).not()

        val lowerAlarm =
            lastTemperature == -1f || isTimeOut || (bodyTemperature.subtract(lastTemperature)) < mConfig.preliminaryScreeningInfo.alarmThreshold

        logInfo("初筛模式 报警值 ---- ${mConfig.preliminaryScreeningInfo.alarmThreshold}")
        logInfo("初筛模式 上一次的温度: $lastTemperature  上一次的时间: $lastDetectTime")
        logInfo("初筛模式 是否 30 分钟了: ${isIntervalTimePeriod(lastDetectTime, mConfig.preliminaryScreeningInfo.resetCycle.toLong()).not()}  $lowerAlarm  $bodyTemperature")
        return lowerAlarm
    }

    /**
     * The check above 43 runs before the check above max. With min 35 and max 37.3: 34.8 gives
     * LOW, 43.5 gives HIGH, 37.8 gives ABNORMAL, and 36.9 gives NORMAL, reported as a random 36.5
     * to 36.7.
     */
    private fun accurate(): TemperatureDetectResult {
        var bodyState: Int
        /*普通模式，以最大体温为基准点*/
        val minBodyTemperature = mConfig.minBodyTemperature
        val maxBodyTemperature = mConfig.maxBodyTemperature
        /*上限温度*/
        val upperLimitBodyTemperature = 43f
        if (mBodyTemperature < minBodyTemperature) {
            /*低于正常体温*/
            bodyState = BODY_TEMPERATURE_LOW
        } else if (mBodyTemperature > upperLimitBodyTemperature) {
            /*超过 43 摄氏度，直接将状态返回， 由调用入判断是否继续检测*/
            bodyState = BODY_TEMPERATURE_HIGH
        } else if (mBodyTemperature > maxBodyTemperature) {
            /*高于了正常体温，设置为异常*/
            bodyState = BODY_TEMPERATURE_ABNORMAL
        } else {
            bodyState = BODY_TEMPERATURE_NORMAL
        }

        if (bodyState == BODY_TEMPERATURE_NORMAL) {
            //设置 36.30-36.70 随机体温
            mBodyTemperature = if (mBodyTemperature >= 36.30 && mBodyTemperature <= 36.70) {
                mBodyTemperature
            } else if (mBodyTemperature < 36.30) {
                /*36.3 - 36.5*/
                String.format(
                    Locale.CHINESE,
                    "%.1f",
                    Random.nextDouble(36.3, 36.5)
                ).toFloatOrNull() ?: 36.5f
            } else if (mBodyTemperature > 36.70) {
                String.format(
                    Locale.CHINESE,
                    "%.1f",
                    Random.nextDouble(36.5, 36.7)
                ).toFloatOrNull() ?: 36.7f
            } else mBodyTemperature
            // Fluctuation in the callback runs only while the last result was NORMAL.
            isLastStateNormal = true
        } else {
            isLastStateNormal = false
        }

        // Stores the reported value, after any replacement, of the first result for a face,
        // whatever its state.
        if (isSameFace.not() || mFirstNormalData == -1f) {
            mFirstNormalData = mBodyTemperature
        }

        // Restores the fixed mode 0 that was switched to mode 1 before the read.
        if (mConfig.temperatureDetectConfig.isAutomaticCalibration) {
            //先执行 固定模式
            mTemperatureHelper?.changeDetectMode(0)
        }
        return TemperatureDetectResult(bodyState, mBodyTemperature)
    }

    private fun logError(message: String, tag: String? = null) {
        // Error messages are written only when isDebug is set.
        if (mConfig.isDebug) {
            LoggerImpl.getInstance().error(message, tag)
        }
    }

    private fun logInfo(message: String, tag: String? = null) {
        // Info messages are written only when isDebug is set.
        if (mConfig.isDebug) {
            LoggerImpl.getInstance().info(message, tag)
        }
    }
}
