/*
 * Callbacks for an overlay rect being set up or updated, for moves, and for scaling about a point.
 */
package photos.eyeq.crop.callback

import android.graphics.PointF
import android.graphics.RectF

interface OverlayListener {
    fun onRectInit(rect: RectF)
    fun onRectUpdate(rect: RectF)
    fun onMove(point: PointF)
    fun onScale(scale: Float, point: PointF)
}
