/*
 * Scales the bitmap by one factor for both axes so it covers the target size, then draws it
 * centred onto a new bitmap of exactly that size, so any overflow is cropped equally from each
 * side.
 */
package io.prirolor.dynamic.utils.ktx

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.util.Size

import io.prirolor.shared.ktx.max

import photos.eyeq.dynamic.ktx.isValid

fun Bitmap.scaleCrop(size: Size): Bitmap {
    require(size.isValid)
    val width = width.toFloat()
    val height = height.toFloat()
    val targetHeight = size.height.toFloat()
    val targetWidth = size.width.toFloat()
    // With max of the two ratios, the image covers both target sides; for example, 200x100 into
    // 100x100 gives ratios 0.5 and 1.0, so the scale is 1.0, the image is drawn 200 wide, and the
    // x offset is -50.
    val scale = (targetWidth / width).max(targetHeight / height)
    val xTranslation = (targetWidth - width * scale) / 2.0f
    val yTranslation = (targetHeight - height * scale) / 2.0f
    val dest = RectF(xTranslation, yTranslation, width * scale + xTranslation, height * scale + yTranslation)
    val bitmap = Bitmap.createBitmap(size.width, size.height, config)
    val canvas = Canvas(bitmap)
    canvas.drawBitmap(this, null, dest, null)
    return bitmap
}
