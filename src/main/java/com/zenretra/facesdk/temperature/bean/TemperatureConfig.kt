/*
 * Bundles the detect config and the screening state with body-temperature limits, 32.0 to 37.5 °C
 * by default, and pass/fail flags; the minimum is settable only within its module.
 */
package com.zenretra.facesdk.temperature.bean

class TemperatureConfig(
        var temperatureDetectConfig: TemperatureDetectConfig,
        var preliminaryScreeningInfo: PreliminaryScreeningInfo
) {
    internal var minBodyTemperature: Float = 32.0f// 最小体温
    var maxBodyTemperature: Float = 37.5f// 最大体温
    var isLowTemperatureCanPass: Boolean = false// 低体温是否可以通过
    var isDebug: Boolean = false// 是否调试模式
    var isNoMeasureFailed: Boolean = false// 测不到体温是否判不通过

}
