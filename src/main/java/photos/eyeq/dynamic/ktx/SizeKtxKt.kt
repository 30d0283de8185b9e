/*
 * Size helpers for aspect ratio, swapping sides, pixel and byte counts, and comparisons. ration
 * always divides the longer side by the shorter, so portrait and landscape sizes of the same shape
 * give equal values.
 */
package photos.eyeq.dynamic.ktx

import android.graphics.PointF
import android.util.Size
import android.util.SizeF
import photos.eyeq.dynamic.camera.AspectRatio

val Size.ration: Float
    get() = if (width > height) width.toFloat() / height else height.toFloat() / width

val Size.aspect: AspectRatio
    get() {
        // Supports only the 16x9 and 4x3 ration
        val aspectRatio = (ration * 100).toInt()
        // The ratio is truncated to two decimals before matching, e.g. 1920x1080 gives 1.777 and
        // then 177; a value matching neither supported ratio throws IllegalStateException.
        return when (aspectRatio) {
            (AspectRatio.ASP_16x9.ratio * 100).toInt() -> AspectRatio.ASP_16x9
            (AspectRatio.ASP_4x3.ratio * 100).toInt() -> AspectRatio.ASP_4x3
            else -> error("Size $this aspect ration ($aspectRatio) is not supported")
        }
    }

val Size.aspectWidth: Float
    get() = width.toFloat() / height

val Size.aspectHeight: Float
    get() = height.toFloat() / width

fun Size.swap(): Size = Size(height, width)

fun Size.asFloat(): SizeF = SizeF(width.toFloat(), height.toFloat())

/**
 * Four bytes per pixel, e.g. 1080x1920 gives 8294400.
 */
fun Size.capacity(): Int = width * height * 4

val Size.total: Int
    get() = width * height

val Size.isValid: Boolean
    get() = width > 0 && height > 0

val Size.isInValid: Boolean
    get() = !isValid

/**
 * isSmaller and isBigger compare areas only, so a wide and a tall size of equal area count as
 * bigger and not smaller.
 */
fun Size.isSmaller(size: Size): Boolean {
    return width * height < size.width * size.height
}

/**
 * Unlike the isValid property, this checks that each side fits within the given size.
 */
fun Size.isValid(size: Size): Boolean {
    return width <= size.width && height <= size.height
}

fun Size.isBigger(size: Size): Boolean {
    return width * height >= size.width * size.height
}

fun PointF.isValid(): Boolean = x > 0f && y > 0f

val Size.print: String
    get() {
        val aspect = ration
        return "[size:$this aspect:$aspect]"
    }
