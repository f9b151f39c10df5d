/*
 * Holds preliminary screening state: a consecutive-alarm count, plus the last temperature and
 * detect time, which both start at -1.
 */
package com.zenretra.facesdk.temperature.bean

class PreliminaryScreeningInfo(
        var continuousAlarmsCount: Int = 0,// 连续预警次数
        var lastTemperature: Float = -1f,// 上一次的体温
        var lastDetectTime: Long = -1,// 上一次的检测时间
        var alarmThreshold: Int = 15,// 预警阈值
        var resetCycle: Int = 30 * 60 * 1000 // 预警重置周期

) {
    /**
     * Fills in the alarm threshold 15 and a reset cycle of 1,800,000 ms (30 minutes), the same as
     * the primary defaults.
     */
    constructor(continuousAlarmsCount: Int, lastTemperature: Float, lastDetectTime: Long) :
            this(continuousAlarmsCount, lastTemperature, lastDetectTime, 15, 30 * 60 * 1000)
}
