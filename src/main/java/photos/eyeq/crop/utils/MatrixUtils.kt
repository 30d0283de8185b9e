/*
 * Tests whether points lie inside a quadrilateral stored as four x, y pairs, using ray casting;
 * the array form requires every crop corner to be inside the image corners.
 */
package photos.eyeq.crop.utils

import android.graphics.PointF

object MatrixUtils {

    fun isPointsInBounds(
        image: FloatArray,
        crop: FloatArray
    ): Boolean {
        // Any other size makes check throw IllegalStateException.
        check(image.size == 8) { "Invalid number of points for image" }
        check(crop.size == 8) { "Invalid number of points for crop" }

        for (index in 0 until crop.size / 2) {
            val x = crop[index * 2]
            val y = crop[index * 2 + 1]

            if (!isPointInBounds(image, x, y)) {
                return false
            }
        }

        return true
    }

    fun isPointInBounds(
        points: FloatArray,
        x: Float,
        y: Float
    ): Boolean {
        val count = points.size / 2

        var result = false
        // Ray casting: toggle for every polygon edge crossed to the right of the point
        var j = count - 1

        for (i in 0 until count) {
            val xi = points[i * 2]
            val yi = points[i * 2 + 1]
            val xj = points[j * 2]
            val yj = points[j * 2 + 1]

            // An edge counts when its endpoints straddle y, which also keeps yj - yi nonzero, and
            // its crossing lies at or right of x; for square 0..10 and point (5, 5) only the right
            // edge counts, so the result is true.
            if (yi >= y != yj >= y && (x <= (xj - xi) * (y - yi) / (yj - yi) + xi)) {
                result = !result
            }
            j = i
        }
        return result
    }

    fun isPointInBounds(
        points: FloatArray,
        point: PointF
    ): Boolean {
        return isPointInBounds(points, point.x, point.y)
    }
}
