// Stand-in for the RenderScript Intrinsics Replacement Toolkit (com.google.android.renderscript), not served on Maven Central: only blur, as a box blur over the bitmap's pixels.
package com.google.android.renderscript

import android.graphics.Bitmap

object Toolkit {

    /**
     * Returns a new blurred copy of inputBitmap; radius must be 1..25 as in the real Toolkit.
     * Two separable box passes (horizontal then vertical) with a sliding window of 2 * radius + 1.
     */
    fun blur(inputBitmap: Bitmap, radius: Int = 5): Bitmap {
        require(radius in 1..25) { "The radius should be between 1 and 25. $radius provided." }
        val width = inputBitmap.width
        val height = inputBitmap.height
        val pixels = IntArray(width * height)
        inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val temp = IntArray(pixels.size)
        boxPass(pixels, temp, width, height, radius, 1, width)
        boxPass(temp, pixels, height, width, radius, width, 1)
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        output.setPixels(pixels, 0, width, 0, 0, width, height)
        return output
    }

    /**
     * Averages each line of src along one axis: `count` pixels spaced `step` apart, `lines` lines
     * whose starts are `lineStep` apart. Edge pixels are repeated past the borders.
     */
    private fun boxPass(src: IntArray, dst: IntArray, count: Int, lines: Int, radius: Int, step: Int, lineStep: Int) {
        val window = 2 * radius + 1
        for (line in 0 until lines) {
            val start = line * lineStep
            var a = 0; var r = 0; var g = 0; var b = 0
            for (i in -radius..radius) {
                val p = src[start + i.coerceIn(0, count - 1) * step]
                a += p ushr 24; r += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF
            }
            for (i in 0 until count) {
                dst[start + i * step] = ((a / window) shl 24) or ((r / window) shl 16) or ((g / window) shl 8) or (b / window)
                val out = src[start + (i - radius).coerceIn(0, count - 1) * step]
                val inc = src[start + (i + radius + 1).coerceIn(0, count - 1) * step]
                a += (inc ushr 24) - (out ushr 24)
                r += ((inc shr 16) and 0xFF) - ((out shr 16) and 0xFF)
                g += ((inc shr 8) and 0xFF) - ((out shr 8) and 0xFF)
                b += (inc and 0xFF) - (out and 0xFF)
            }
        }
    }
}
