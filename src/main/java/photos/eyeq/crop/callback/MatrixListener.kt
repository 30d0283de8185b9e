/*
 * Callbacks that report changes to the image rect or corner points with rotation, changes to
 * aspect ratio, and requests to draw a rect or points.
 */
package photos.eyeq.crop.callback

import android.graphics.RectF

interface MatrixListener {
    fun onImageRectChange(rect: RectF, rotation: Float)
    fun onImagePointsChange(points: FloatArray, rotation: Float)
    fun onAspectRatioChanged(aspectRatio: Float)
    fun onDrawRec(rect: RectF)
    fun onDrawPoints(array: FloatArray)
}
