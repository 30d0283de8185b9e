/*
 * Holds four corners and recomputes three derived rects whenever the corners are set. inner takes
 * the innermost coordinate on each side, and outer is the bounding box. sides has its origin at
 * 0,0, with the lengths of the top and right edges as width and height. alignTo can then recenter
 * sides on another rect.
 */
package photos.eyeq.crop.model

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

import photos.eyeq.xcrop.ktx.round

/**
 * left top -> right top -> right bottom -> left bottom
 */
data class RectPoints(
    val leftTop: PointF = PointF(),
    val rightTop: PointF = PointF(),
    val rightBottom: PointF = PointF(),
    val leftBottom: PointF = PointF(),
) {
    val inner = RectF()
    val outer = RectF()
    val sides = RectF()

    fun readCorners(array: FloatArray) {
        // Exactly eight floats are required; otherwise check throws IllegalStateException.
        check(array.size == Const.POINTS_SIZE)
        leftTop.set(array[0], array[1])
        rightTop.set(array[2], array[3])
        rightBottom.set(array[4], array[5])
        leftBottom.set(array[6], array[7])
        calc()
    }

    fun set(rectPoints: RectPoints) {
        leftTop.set(rectPoints.leftTop)
        rightTop.set(rectPoints.rightTop)
        rightBottom.set(rectPoints.rightBottom)
        leftBottom.set(rectPoints.leftBottom)
        calc()
    }

    /**
     * Runs after every corner update so the derived rects never go stale; each step reads only the
     * corners, so their order does not matter.
     */
    private fun calc() {
        calcInner()
        calcOuter()
        calcSide()
    }

    /**
     * Corners (10,0), (100,5), (95,90), (0,100) give inner 10,5,95,90 and outer 0,0,100,100.
     */
    private fun calcInner() {
        val l = max(leftTop.x, leftBottom.x)
        val t = max(leftTop.y, rightTop.y)
        val r = min(rightTop.x, rightBottom.x)
        val b = min(leftBottom.y, rightBottom.y)
        inner.set(l, t, r, b)
        inner.round()
    }

    private fun calcOuter() {
        val l = min(leftTop.x, leftBottom.x)
        val t = min(leftTop.y, rightTop.y)
        val r = max(rightTop.x, rightBottom.x)
        val b = max(leftBottom.y, rightBottom.y)
        outer.set(l, t, r, b)
        outer.round()
    }

    /**
     * Edge lengths use Euclidean distance, so a top edge spanning 3 across and 4 down gives width
     * 5.
     */
    private fun calcSide() {
        val w = sqrt((leftTop.x - rightTop.x).pow(2) + (leftTop.y - rightTop.y).pow(2))
        val h = sqrt((rightTop.x - rightBottom.x).pow(2) + (rightTop.y - rightBottom.y).pow(2))
        sides.set(0f, 0f, w, h)
        sides.round()
    }

    /**
     * Keeps the size of sides but moves it to be centered on rect; the next calc resets its origin
     * to 0,0.
     */
    fun alignTo(rect: RectF) {
        val w = sides.width()
        val h = sides.height()
        val l = rect.centerX() - w * 0.5f
        val t = rect.centerY() - h * 0.5f
        sides.set(l, t, l + w, t + h)
    }
}
