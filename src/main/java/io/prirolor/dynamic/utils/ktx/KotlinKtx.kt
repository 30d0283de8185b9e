/*
 * Converts dp to px using the system display density, and rounds doubles to a chosen number of
 * decimals.
 */
package io.prirolor.dynamic.utils.ktx

import android.content.res.Resources

val Int.px: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * For example, 3.14159.round(2) uses a multiplier of 100 and computes round(314.159) = 314, then
 * 314 / 100 = 3.14. A value of decimals ≤ 0 leaves the multiplier at 1.
 */
fun Double.round(decimals: Int): Double {
    var multiplier = 1.0
    repeat(decimals) { multiplier *= 10 }
    return kotlin.math.round(this * multiplier) / multiplier
}
