/*
 * Keeps four corner points in step with a flat array of eight floats, stored as x,y pairs in the
 * order left-top, right-top, right-bottom, left-bottom. Each mutator writes the array first and
 * then calls sync. sync copies each pair into its PointF field, so the array is the source the
 * corners follow.
 */
package photos.eyeq.crop.model

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.roundToInt

import photos.eyeq.xcrop.ktx.copyFrom
import photos.eyeq.xcrop.ktx.readCorners

data class Polygon(
    val leftTop: PointF = PointF(),
    val rightTop: PointF = PointF(),
    val rightBottom: PointF = PointF(),
    val leftBottom: PointF = PointF(),
) {
    val points = FloatArray(Const.POINTS_SIZE)
    /**
     * edges holds the same PointF objects as the corner fields, so it reflects every sync.
     */
    val edges = arrayOf(leftTop, rightTop, rightBottom, leftBottom)

    fun read(points: FloatArray) {
        check(points.size == Const.POINTS_SIZE)
        this.points.copyFrom(points)
        sync()
    }

    fun read(rect: RectF) {
        points.readCorners(rect)
        sync()
    }

    fun round() {
        points.forEachIndexed { i, value -> points[i] = value.roundToInt().toFloat() }
        sync()
    }

    fun set(polygon: Polygon) {
        points.copyFrom(polygon.points)
        sync()
    }

    private fun sync() {
        leftTop.set(points[0], points[1])
        rightTop.set(points[2], points[3])
        rightBottom.set(points[4], points[5])
        leftBottom.set(points[6], points[7])
    }
}
