/*
 * Raises the float to at least maxValue, and returns zero when the result is NaN.
 */
package photos.eyeq.dynamic.utils.ktx

fun Float.max(maxValue: Float): Float {
  return coerceAtLeast(maxValue).let {
    return@let return if (it.isNaN()) 0f else it
  }
}
