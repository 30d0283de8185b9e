/*
 * Computes per-axis scale factors that fit a video frame inside an output surface while keeping
 * its aspect ratio. One factor stays 1 and the other shrinks below 1.
 */
package io.prirolor.eglx.utils

object VideoFillUtils {
    fun getScaleAspectFit(
        angle: Int,
        widthIn: Int, heightIn: Int,
        widthOut: Int, heightOut: Int
    ): FloatArray {
        val scaleXY = floatArrayOf(1f, 1f)
        var width = widthIn
        var height = heightIn

        if (angle == 90 || angle == 270) {
            // Swaps width and height so the ratio of a frame rotated by 90 or 270 degrees is
            // measured as it will be shown.
            width = height.also { height = width }
        }

        val scaleAspectRatio = width.toFloat() / height.toFloat()
        val surfaceRatio = widthOut.toFloat() / scaleAspectRatio
        // Example: a 1920x1080 frame in a 1080x1920 surface gives ratio 1.778 and surfaceRatio
        // 607.5, which is under 1920, so the Y scale becomes about 0.316.
        if (surfaceRatio < heightOut.toFloat()) {
            scaleXY[1] = surfaceRatio / heightOut.toFloat()
        } else {
            scaleXY[0] = heightOut.toFloat() * scaleAspectRatio / widthOut.toFloat()
        }
        return scaleXY
    }
}
