/*
 * Divides intrinsic width by intrinsic height; a zero height gives Infinity or NaN.
 */
package photos.eyeq.crop.ktx

import android.graphics.drawable.Drawable

val Drawable.aspectRatio: Float get() = intrinsicWidth.toFloat() / intrinsicHeight
