/*
 * Rect helpers that overwrite the receiver in place: shifts, insets, sizes centered on another
 * rect, containment within an inset, and rounding.
 */
package photos.eyeq.crop.ktx

import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.roundToInt

/**
 * Both axes shift by add minus subtract, so the size stays the same: subtract 5 with add 2 moves
 * the rect 3 left and 3 up.
 */
fun RectF.read(rect: RectF, subtract: Float = 0f, add: Float = 0f) {
    set(
        rect.left - subtract + add,
        rect.top - subtract + add,
        rect.right - subtract + add,
        rect.bottom - subtract + add,
    )
}

/**
 * Collapse moves every edge inward and expand moves it outward: collapse 10 turns 0,0,100,100 into
 * 10,10,90,90.
 */
fun RectF.readAndResize(rect: RectF, collapse: Float = 0f, expand: Float = 0f) {
    set(
        rect.left + collapse - expand,
        rect.top + collapse - expand,
        rect.right - collapse + expand,
        rect.bottom - collapse + expand,
    )
}

/**
 * Divides the size and centers the result on center: divider 2 on a 200x100 rect, centered at
 * (50,50), gives 0,25,100,75.
 */
fun RectF.readAndResize(rect: RectF, divider: Float, center: RectF) {
    val w = rect.width() / divider
    val h = rect.height() / divider
    val l = center.centerX() - w / 2
    val t = center.centerY() - h / 2
    set(l, t, l + w, t + h)
}

fun RectF.resize(collapse: Float = 0f, expand: Float = 0f) {
    set(
        left + collapse - expand,
        top + collapse - expand,
        right - collapse + expand,
        bottom - collapse + expand,
    )
}

/**
 * An inverted receiver returns false; otherwise rect must lie inside the receiver shrunk by offset
 * on every side.
 */
fun RectF.contains(rect: RectF, offset: Float): Boolean {
    if (left > right || top > bottom) return false
    return left + offset <= rect.left &&
            top + offset <= rect.top &&
            right - offset >= rect.right &&
            bottom - offset >= rect.bottom
}

fun RectF.read(width: Float, height: Float, rect: RectF) {
    val l = rect.centerX() - width * 0.5f
    val t = rect.centerY() - height * 0.5f
    set(l, t, l + width, t + height)
}

fun Rect.round(rect: RectF) {
    set(
        rect.left.roundToInt(),
        rect.top.roundToInt(),
        rect.right.roundToInt(),
        rect.bottom.roundToInt(),
    )
}
