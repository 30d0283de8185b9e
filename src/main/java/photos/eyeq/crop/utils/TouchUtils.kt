/*
 * Maps a touch position to a handle of a rectangle: corners within the threshold distance win
 * first, then bands along each side, else -1.
 */
package photos.eyeq.crop.utils

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.hypot

class TouchUtils(touchThreshold: Float) {

    private val touchPointThreshold: Float = touchThreshold
    private val sideTouchThreshold: Float = touchThreshold
    /**
     * Shared buffer returned by getCornerPoint and overwritten on each call, so a returned point
     * is valid only until the next lookup.
     */
    private var cornerPoint = PointF()

    // corners: 1 top-left, 2 top-right, 3 bottom-right, 4 bottom-left
    // sides: 5 left, 6 top, 7 right, 8 bottom
    fun getTouchIndex(rect: RectF, touchX: Float, touchY: Float): Int {
        val touchPoint = PointF(touchX, touchY)
        for (index in 1..4) {
            val cornerPoint = getCornerPoint(rect, index)

            if (isTouchNearCorner(touchPoint, cornerPoint)) {
                return index
            }
        }
        // Side bands have no outer limit: with left 100 and threshold 20, any x below 120 at an
        // in-range y returns 5, even x = 0 outside the rectangle.
        if (touchY > rect.top && touchY < rect.bottom) {
            if (touchX < rect.left + sideTouchThreshold) {
                return 5
            }
            if (touchX > rect.right - sideTouchThreshold) {
                return 7
            }
        }
        if (touchX > rect.left && touchX < rect.right) {
            if (touchY < rect.top + sideTouchThreshold) {
                return 6
            }
            if (touchY > rect.bottom - sideTouchThreshold) {
                return 8
            }
        }

        return -1
    }

    private fun getCornerPoint(rect: RectF, index: Int): PointF {
        // Reset first so an index outside 1..4 yields (0, 0).
        cornerPoint.set(0F, 0F)

        when (index) {
            1 -> cornerPoint.set(rect.left, rect.top)
            2 -> cornerPoint.set(rect.right, rect.top)
            3 -> cornerPoint.set(rect.right, rect.bottom)
            4 -> cornerPoint.set(rect.left, rect.bottom)
        }
        return cornerPoint
    }


    private fun isTouchNearCorner(touchPoint: PointF, cornerPoint: PointF): Boolean {
        val distance = hypot(
            touchPoint.x - cornerPoint.x,
            touchPoint.y - cornerPoint.y
        )
        return distance <= touchPointThreshold
    }
}
