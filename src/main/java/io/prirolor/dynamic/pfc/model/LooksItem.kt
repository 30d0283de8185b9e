/*
 * Pairs a LooksPreset with an optional preview; both flags default to false, so callers may omit
 * them.
 */
package io.prirolor.dynamic.pfc.model

import android.graphics.Bitmap
import io.prirolor.dynamic.pfc.params.LooksPreset

data class LooksItem(
    val preset: LooksPreset,
    val preview: Bitmap?,
    val isSelected: Boolean = false,
    val isFree: Boolean = false,
)
