/*
 * Carries the settings for temperature detection: context, reflectivity, serial port path,
 * screening switch, correction offsets and a nested auto-calibration config.
 */
package com.zenretra.facesdk.temperature.bean

import android.content.Context

/**
 * [serialPort] : 串口，不同主板型号设置的串口可能不同
 */
class TemperatureDetectConfig(
        val context: Context,
        var reflectivity: Int,
        var serialPort: String = "/dev/ttySAC3",
        var isPreliminaryScreening: Boolean = false// 是否开启初筛
) {
    var detectMode: Int = 1
    /**
     * True only when detectMode is 0, so the default of 1 leaves automatic calibration off.
     */
    val isAutomaticCalibration get() = detectMode == 0

    var correctionValue: Float = 0.0F// 体温校正值
    var ambientTemperatureCorrectionValue: Float = 0.0F// 环境温度校正值
    var autoCalibrationConfig = AutoCalibrationConfig()// 测温自动校准配置
    var isSaveThermalImageData: Boolean = false// 是否保存热成像图像数据
    var isDebug: Boolean = false// 是否调试模式
}
