/*
 * Pairs a BeautifyPreset with an optional preview Bitmap and a selected flag.
 */
package io.prirolor.dynamic.pfc.model

import android.graphics.Bitmap
import io.prirolor.dynamic.pfc.params.BeautifyPreset

data class BeautifyItem(
    val preset: BeautifyPreset,
    val preview: Bitmap?,
    val isSelected: Boolean,
)
