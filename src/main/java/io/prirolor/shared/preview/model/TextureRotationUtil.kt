package io.prirolor.shared.preview.model

/**
 * Texture coordinates for the full-viewport quad (bottom-left, bottom-right, top-left, top-right),
 * turned by a TextureRotation and mirrored by the flips. Bitmaps are uploaded top row first, so
 * the bottom-left vertex samples v = 1.
 */
object TextureRotationUtil {

    /**
     * Floats in one set of coordinates: 4 vertices of (u, v).
     */
    const val ROTATION_SIZE = 8

    private val TEXTURE_NO_ROTATION = floatArrayOf(
        0.0f, 1.0f,
        1.0f, 1.0f,
        0.0f, 0.0f,
        1.0f, 0.0f
    )

    private val TEXTURE_ROTATED_90 = floatArrayOf(
        1.0f, 1.0f,
        1.0f, 0.0f,
        0.0f, 1.0f,
        0.0f, 0.0f
    )

    private val TEXTURE_ROTATED_180 = floatArrayOf(
        1.0f, 0.0f,
        0.0f, 0.0f,
        1.0f, 1.0f,
        0.0f, 1.0f
    )

    private val TEXTURE_ROTATED_270 = floatArrayOf(
        0.0f, 0.0f,
        0.0f, 1.0f,
        1.0f, 0.0f,
        1.0f, 1.0f
    )

    /**
     * Returns a new array each call, so callers may change it.
     */
    fun getRotation(rotation: TextureRotation, flipHorizontal: Boolean, flipVertical: Boolean): FloatArray {
        val coordinates = when (rotation) {
            TextureRotation.ROTATION_90 -> TEXTURE_ROTATED_90
            TextureRotation.ROTATION_180 -> TEXTURE_ROTATED_180
            TextureRotation.ROTATION_270 -> TEXTURE_ROTATED_270
            else -> TEXTURE_NO_ROTATION
        }.copyOf()
        for (i in coordinates.indices) {
            // Even indices are u, odd are v.
            if ((i % 2 == 0 && flipHorizontal) || (i % 2 == 1 && flipVertical)) {
                coordinates[i] = flip(coordinates[i])
            }
        }
        return coordinates
    }

    private fun flip(i: Float): Float = if (i == 0.0f) 1.0f else 0.0f
}
