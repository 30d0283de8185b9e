/*
 * Immutable value grouping an orientation code with degree and translation integers.
 */
package photos.eyeq.xcrop.model

data class ExifInfo(
    val orientation: Int,
    val degree: Int,
    val translation: Int,
)
