/*
 * Immutable value holding the crop and image rectangles, scale, angle, output size limits and flip
 * flags.
 */
package photos.eyeq.xcrop.model

import android.graphics.RectF

data class CropParams(
    val cropRect: RectF,
    val imageRect: RectF,
    val scale: Float,
    val angle: Float,
    val maxSizeX: Int,
    val maxSizeY: Int,
    val flipHorizontal: Boolean,
    val flipVertical: Boolean,
)
