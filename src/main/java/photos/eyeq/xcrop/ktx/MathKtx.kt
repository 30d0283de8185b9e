/*
 * Converts radians to degrees for Double and Float, always returning a Float.
 */
package photos.eyeq.xcrop.ktx

internal inline fun Double.toDegree(): Float = Math.toDegrees(this).toFloat()

@Suppress("NOTHING_TO_INLINE")
internal inline fun Float.toDegree(): Float = Math.toDegrees(toDouble()).toFloat()
