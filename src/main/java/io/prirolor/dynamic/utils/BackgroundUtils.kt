package io.prirolor.dynamic.utils

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt

object BackgroundUtils {

    /**
     * A black fill at the given opacity (0 clear, 1 opaque), laid over a preview to dim it.
     */
    fun createOverlay(alpha: Float): Drawable {
        return ColorDrawable(Color.argb((alpha * 255).roundToInt(), 0, 0, 0))
    }
}
