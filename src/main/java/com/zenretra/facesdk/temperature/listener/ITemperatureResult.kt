package com.zenretra.facesdk.temperature.listener

import com.zenretra.facesdk.temperature.thermalimaging.ThermalImageData

/**
 * 测温模块（TemperatureHelper）的结果回调，在串口读线程或计时线程上回调
 */
interface ITemperatureResult {
    /**
     * 模块返回的一帧热成像数据
     */
    fun onThermalImageData(data: ThermalImageData)

    /**
     * @param ambientTemperature 环境温度（已加环境温度校正值）
     * @param bodyTemperature 体温：最高像素温度 + 体温校正值
     */
    fun onTemperature(ambientTemperature: Float, bodyTemperature: Float)

    /**
     * 模块已确认新的反射率
     */
    fun onReflectivityChange(reflectivity: Int)

    /**
     * @param failureType 失败类型，见 TemperatureHelper.FAILURE_TYPE_*
     */
    fun onFailure(failureType: Int, msg: String)
}
