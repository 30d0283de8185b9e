/*
 * Square sizes count as HORIZONTAL; only taller-than-wide gives VERTICAL.
 */
package io.prirolor.dynamic.ktx

import android.util.Size
import io.prirolor.dynamic.model.Orientation

val Size.orientation: Orientation
    get() = if (height > width) Orientation.VERTICAL else Orientation.HORIZONTAL
