package photos.eyeq.dynamic.image

import android.util.Size
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Works out the quad (x, y per vertex: bottom-left, bottom-right, top-left, top-right) and its
 * texture coordinates that show an image on a surface with the given scale, rotation and flips.
 */
internal class ImageTextureUtils {

    val vertexSize = CUBE.size
    val coordinatesSize = TEXTURE_NO_ROTATION.size

    var vertex: FloatArray = CUBE.copyOf()
        private set
    var coordinates: FloatArray = TEXTURE_NO_ROTATION.copyOf()
        private set

    /**
     * Example with a 1080x1920 surface and a 1000x1000 image: the image scaled to cover is
     * 1920x1920, so ratioWidth is 1.778 and ratioHeight 1.0. CENTER_INSIDE shrinks y to ±0.5625,
     * CENTER_CROP trims 0.219 off each side of u.
     */
    fun calc(
        surfaceSize: Size,
        imageSize: Size,
        scale: ImageScaleType,
        rotation: ImageRotation,
        flipHorizontal: Boolean,
        flipVertical: Boolean
    ) {
        var outputWidth = surfaceSize.width.toFloat()
        var outputHeight = surfaceSize.height.toFloat()
        // Quarter turns swap the output axes
        if (rotation == ImageRotation.ROTATION_90 || rotation == ImageRotation.ROTATION_270) {
            outputWidth = surfaceSize.height.toFloat()
            outputHeight = surfaceSize.width.toFloat()
        }
        val ratioMax = max(outputWidth / imageSize.width, outputHeight / imageSize.height)
        val ratioWidth = (imageSize.width * ratioMax).roundToInt() / outputWidth
        val ratioHeight = (imageSize.height * ratioMax).roundToInt() / outputHeight

        val rotated = getRotation(rotation, flipHorizontal, flipVertical)
        when (scale) {
            ImageScaleType.CENTER_CROP -> {
                val distHorizontal = (1f - 1f / ratioWidth) / 2
                val distVertical = (1f - 1f / ratioHeight) / 2
                vertex = CUBE.copyOf()
                coordinates = FloatArray(rotated.size) { i ->
                    addDistance(rotated[i], if (i % 2 == 0) distHorizontal else distVertical)
                }
            }
            ImageScaleType.CENTER_INSIDE -> {
                vertex = FloatArray(CUBE.size) { i ->
                    if (i % 2 == 0) CUBE[i] / ratioHeight else CUBE[i] / ratioWidth
                }
                coordinates = rotated
            }
        }
    }

    private fun getRotation(rotation: ImageRotation, flipHorizontal: Boolean, flipVertical: Boolean): FloatArray {
        val coords = when (rotation) {
            ImageRotation.NORMAL -> TEXTURE_NO_ROTATION
            ImageRotation.ROTATION_90 -> TEXTURE_ROTATED_90
            ImageRotation.ROTATION_180 -> TEXTURE_ROTATED_180
            ImageRotation.ROTATION_270 -> TEXTURE_ROTATED_270
        }.copyOf()
        for (i in coords.indices) {
            // Even indices are u, odd are v.
            if ((i % 2 == 0 && flipHorizontal) || (i % 2 == 1 && flipVertical)) {
                coords[i] = if (coords[i] == 0f) 1f else 0f
            }
        }
        return coords
    }

    /**
     * Moves an edge coordinate inward: 0 becomes distance, 1 becomes 1 - distance.
     */
    private fun addDistance(coordinate: Float, distance: Float): Float {
        return if (coordinate == 0f) distance else 1 - distance
    }

    companion object {
        private val CUBE = floatArrayOf(
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f
        )

        // Bitmaps are uploaded top row first, so the bottom-left vertex samples v = 1.
        private val TEXTURE_NO_ROTATION = floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)
        private val TEXTURE_ROTATED_90 = floatArrayOf(1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f)
        private val TEXTURE_ROTATED_180 = floatArrayOf(1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f)
        private val TEXTURE_ROTATED_270 = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
    }
}
