package com.zenretra.facesdk.ext

import java.math.BigDecimal
import java.math.MathContext

fun Float.add(value: Float): Float {
    // toString feeds BigDecimal the short decimal form, so 0.1f + 0.2f sums "0.1" and "0.2" to
    // 0.3. NaN or Infinity makes BigDecimal throw NumberFormatException.
    return BigDecimal(this.toString()).add(BigDecimal(value.toString())).toFloat()
}

fun Float.subtract(value: Float): Float {
    return BigDecimal(this.toString()).subtract(BigDecimal(value.toString())).toFloat()
}

fun Float.round(scale: Int): Float {
    return BigDecimal(this.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP).toFloat()
}

fun Float.divide(value: Float, scaleValue: Int = -1): Float {
    // A zero divisor throws ArithmeticException. A negative scaleValue skips rounding, e.g.
    // 1f.divide(3f, 2) gives 0.33, but without a scale it keeps the 16-digit DECIMAL64 result.
    val bigDecimal = BigDecimal(this.toString()).divide(BigDecimal(value.toString()), MathContext.DECIMAL64)
    return if (scaleValue >= 0) bigDecimal.setScale(scaleValue, BigDecimal.ROUND_HALF_UP)
        .toFloat() else bigDecimal.toFloat()
}
