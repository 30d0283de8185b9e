/*
 * Clamping helpers that turn a NaN result into zero, plus decimal rounding.
 */
package io.prirolor.shared.ktx

import kotlin.math.round

/**
 * Returns at least maxValue, so 2f.max(5f) is 5f. A NaN receiver yields 0f.
 */
fun Float.max(maxValue: Float) : Float {
    val m = this.coerceAtLeast(maxValue)
    return if (m.isNaN()) { 0.0f } else { m }
}

fun Float.min(maxValue: Float) : Float {
    val m = this.coerceAtMost(maxValue)
    return if (m.isNaN()) { 0.0f } else { m }
}

/**
 * For example, 1.2345 with 2 decimals gives round(123.45) = 123, which becomes 1.23. Zero or
 * negative decimals leave the multiplier at 1.
 */
fun Double.roundToFloat(decimals: Int): Float {
    var multiplier = 1.0
    repeat(decimals) { multiplier *= 10 }
    return (round(this * multiplier) / multiplier).toFloat()
}

fun Double.min(minValue: Double) : Double {
    val m = this.coerceAtMost(minValue)
    return if (m.isNaN()) { 0.0 } else { m }
}
