/*
 * Converts dp to rounded pixels via system density: 8.dp at density 2.75 is 22.
 */
package io.prirolor.dynamic.ktx

import android.content.res.Resources
import kotlin.math.roundToInt

val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()
