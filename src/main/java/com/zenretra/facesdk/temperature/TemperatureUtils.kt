/*
 * Converts between Celsius and Fahrenheit using the factor 1.8 and offset 32, and passes each
 * result through round(1).
 */
package com.zenretra.facesdk.temperature

import com.zenretra.facesdk.ext.add
import com.zenretra.facesdk.ext.round
import com.zenretra.facesdk.ext.subtract

/**
 * 华氏度与摄氏度的换算
 */
fun getFahrenheitByCelsius(celsius: Float): Float {
    return (celsius * 1.8f).add(32f).round(1)
}

fun getCelsiusByFahrenheit(fahrenheit: Float): Float {
    return (fahrenheit.subtract(32f) / 1.8f).round(1)
}
