/*
 * Returns a vertically mirrored copy of a bitmap, optionally also rotated, by scaling y by -1
 * about its centre and redrawing through a matrix. The receiver is recycled, so callers must keep
 * only the returned bitmap.
 */
package photos.eyeq.dynamic.ktx

import android.graphics.Bitmap
import android.graphics.Matrix

fun Bitmap.invert(): Bitmap {
    val customMatrix = Matrix()
    customMatrix.postScale(1f, -1f, width / 2f, height / 2f)
    val bitmap = Bitmap.createBitmap(this, 0, 0, width, height, customMatrix, true)
    this.recycle()
    return bitmap
}

fun Bitmap.invert(rotationDegree: Float): Bitmap {
    val customMatrix = Matrix()
    customMatrix.postScale(1f, -1f, width / 2f, height / 2f)
    if (rotationDegree != 0f) {
        // Rotation comes after the flip; createBitmap sizes the result to the transformed bounds,
        // so 90 degrees swaps width and height.
        customMatrix.postRotate(rotationDegree)
    }
    val bitmap = Bitmap.createBitmap(this, 0, 0, width, height, customMatrix, true)
    this.recycle()
    return bitmap
}
