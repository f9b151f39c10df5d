/*
 * Classifies the board by case-insensitive checks on Build.HARDWARE. isRK is a prefix test, while
 * the model checks match the text anywhere in the string. isOnlyWitheLED reuses the RK3568 check.
 */
package com.zenretra.facesdk.utils

import android.os.Build

/**
 * 主板型号判断，依据 Build.HARDWARE（如 "rk3399"）
 */
object ESFaceUtils {

    @JvmStatic
    fun isRK(): Boolean = Build.HARDWARE.startsWith("rk", true)

    @JvmStatic
    fun isRK3399(): Boolean = Build.HARDWARE.contains("rk3399", true)

    @JvmStatic
    fun isRK3288(): Boolean = Build.HARDWARE.contains("rk3288", true)

    @JvmStatic
    fun isRK3568(): Boolean = Build.HARDWARE.contains("rk3568", true)
}

/**
 * RK3568 主板只有白灯，红绿灯与继电器由 GpioHelper 直接控制
 */
fun isOnlyWitheLED(): Boolean = ESFaceUtils.isRK3568()
