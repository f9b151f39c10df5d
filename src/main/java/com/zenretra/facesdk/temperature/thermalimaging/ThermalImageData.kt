package com.zenretra.facesdk.temperature.thermalimaging

/**
 * 一帧热成像数据，数值为模块原始读数（摄氏度，精度 0.01，未加校正值）
 *
 * @param width 像素列数
 * @param height 像素行数
 * @param temperatures 每个像素的温度，按行存放，共 width * height 个：第 y 行第 x 列为 temperatures[y * width + x]
 * @param ambientTemperature 模块读到的环境温度
 */
class ThermalImageData(
        val width: Int,
        val height: Int,
        val temperatures: FloatArray,
        val ambientTemperature: Float
) {
    /**
     * 最高的像素温度；没有像素时为 -1
     */
    fun maxTemperature(): Float = temperatures.maxOrNull() ?: -1f
}
