package com.zenretra.facesdk.temperature.bean

/**
 * [bodyTemperatureState] 体温状态
 */
data class TemperatureDetectResult(
        var bodyTemperatureState: Int,
        var bodyTemperature: Float
)
