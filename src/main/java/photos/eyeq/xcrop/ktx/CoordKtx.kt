/*
 * Geometry helpers for eight-float quads stored as x,y pairs in the order top-left, top-right,
 * bottom-right, bottom-left. They convert quads to and from rectangles, centres and side lengths.
 */
package photos.eyeq.xcrop.ktx

import android.graphics.RectF
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal inline fun RectF.isNotEmpty(): Boolean = !isEmpty

internal inline fun RectF.trapFrom(array: FloatArray) {
    check(array.size == 8)
    set(
        Float.POSITIVE_INFINITY,
        Float.POSITIVE_INFINITY,
        Float.NEGATIVE_INFINITY,
        Float.NEGATIVE_INFINITY
    )
    // sample vertexes
    for (i /* odd */ in 1 until array.size step 2) {
        // Each coordinate is rounded first to one decimal, then to a whole number, so 3.46 becomes
        // 3.5 and then 4, not 3.
        val tx = ((array[i - 1] * 10).roundToInt() / 10F).roundToInt().toFloat()
        val ty = ((array[i] * 10).roundToInt() / 10F).roundToInt().toFloat()
        // Starting from infinite bounds, the min and max over the four points give the
        // axis-aligned bounding box of the quad.
        left = if (tx < left) tx else left
        top = if (ty < top) ty else top
        right = if (tx > right) tx else right
        bottom = if (ty > bottom) ty else bottom
    }
    sort()
}

internal inline fun FloatArray.copyFrom(src: FloatArray) {
    check(size == src.size)
    src.copyInto(this)
}

internal inline fun FloatArray.readExtend(src: FloatArray, extend: Float = 0f) {
    check(size == src.size)
    // Pushes each corner outward by extend, following the corner order above; a negative extend
    // shrinks the quad.
    this[0] = src[0] - extend;this[1] = src[1] - extend
    this[2] = src[2] + extend;this[3] = src[3] - extend
    this[4] = src[4] + extend;this[5] = src[5] + extend
    this[6] = src[6] - extend;this[7] = src[7] + extend
}

internal inline fun RectF.round() {
    set(
        left.roundToInt().toFloat(),
        top.roundToInt().toFloat(),
        right.roundToInt().toFloat(),
        bottom.roundToInt().toFloat()
    )
}

internal inline fun FloatArray.readCorners(rect: RectF) {
    check(size == 8)
    this[0] = rect.left;this[1] = rect.top
    this[2] = rect.right;this[3] = rect.top
    this[4] = rect.right;this[5] = rect.bottom
    this[6] = rect.left;this[7] = rect.bottom
}

internal inline fun RectF.readCorners(array: FloatArray) {
    check(array.size == 8)
    left = array[0];top = array[1]
    right = array[2];top = array[3]
    right = array[4];bottom = array[5]
    left = array[6];bottom = array[7]
}

internal inline fun FloatArray.readCenter(rect: RectF) {
    check(size == 2)
    this[0] = rect.centerX()
    this[1] = rect.centerY()
}

internal inline fun FloatArray.readSides(corners: FloatArray) {
    check(size == 2)
    check(corners.size == 8)
    // Width is the distance from the first corner to the second, and height the distance from the
    // second corner to the third. Each is rounded to a whole number, so a 3-4 offset gives 5.
    val width = sqrt((corners[0] - corners[2]).toDouble().pow(2.0).toFloat() + (corners[1] - corners[3]).toDouble().pow(2.0).toFloat())
    val height = sqrt((corners[2] - corners[4]).toDouble().pow(2.0).toFloat() + (corners[3] - corners[5]).toDouble().pow(2.0).toFloat())
    this[0] = width.roundToInt().toFloat()
    this[1] = height.roundToInt().toFloat()
}
