/*
 * Callback for overlay events: an updated crop rectangle, and scaling around a point.
 */
package photos.eyeq.xcrop.callback

import android.graphics.RectF

interface OverlayViewChangeListener {
    fun onCropRectUpdated(cropRect: RectF)
    fun onScaleChange(scale: Float, pointX: Float, pointY: Float)
}
