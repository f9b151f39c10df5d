/*
 * Holds the automatic calibration settings: a run interval in milliseconds and the largest allowed
 * spread in degrees.
 */
package com.zenretra.facesdk.temperature.bean

class AutoCalibrationConfig {
    var autoCorrectionInterval: Long = 60 * 1000// 每隔多长时间进行一次自动校准,单位：毫秒
    var autoCalibrationTemperatureDiff: Float = 0.5F// 当有多个温度集合，最大值与最小值相差超过0.5度时不进行校准，单位：摄氏度

}
