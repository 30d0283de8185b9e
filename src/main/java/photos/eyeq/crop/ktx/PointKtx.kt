/*
 * Point helpers: a point at the origin or with any NaN coordinate counts as empty, and round snaps
 * both coordinates in place.
 */
package photos.eyeq.crop.ktx

import android.graphics.PointF
import kotlin.math.roundToInt

val PointF.isEmpty: Boolean
    get() = x.isNaN() || y.isNaN() || (x == 0f && y == 0f)

fun PointF.isNotEmpty(): Boolean = !isEmpty

fun PointF.round() {
    set(x.roundToInt().toFloat(), y.roundToInt().toFloat())
}
