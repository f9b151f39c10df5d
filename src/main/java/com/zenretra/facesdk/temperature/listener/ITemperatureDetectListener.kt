package com.zenretra.facesdk.temperature.listener

import com.zenretra.facesdk.temperature.thermalimaging.ThermalImageData

/**
 * DetectTemperaturePresenter 对外的测温回调
 */
interface ITemperatureDetectListener {
    /**
     * 模块返回的一帧热成像数据
     */
    fun onThermalImageData(data: ThermalImageData)

    /**
     * 环境温度（房间温度）
     */
    fun onTemperature(ambientTemperature: Float)

    /**
     * 模块已确认新的反射率
     */
    fun onReflectivityChange(reflectivity: Int)

    /**
     * 测温失败，见 TemperatureHelper.FAILURE_TYPE_*
     */
    fun onFailure(failureType: Int, msg: String)

    /**
     * 初筛信息变化，调用方可保存后在下次启动时放回 PreliminaryScreeningInfo
     * @param continuousAlarmsCount 连续预警次数
     * @param lastTemperature 上一次的体温
     * @param lastDetectTime 上一次的检测时间
     */
    fun onPreliminaryScreeningInfoChange(continuousAlarmsCount: Int, lastTemperature: Float, lastDetectTime: Long)
}
