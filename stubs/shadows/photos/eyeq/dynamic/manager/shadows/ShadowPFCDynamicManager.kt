// Stand-in for the unserved native library pfc_dynamic_manager behind PFCDynamicManager: a Robolectric shadow doing plain work.
package photos.eyeq.dynamic.manager.shadows

import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.MappedByteBuffer
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import photos.eyeq.dynamic.manager.PFCDynamicManager

/**
 * The native calls PFCDynamicManager makes, done in Kotlin. The licence is always refused: both
 * certificate checks give no days left. The "model" measures the 256x256 input: the global curves
 * are per-channel gamma curves that move each channel mean toward a grey, mid-tone target, the
 * local curves do the same per 16x16 cell, and the fusion weight of a cell grows with how far its
 * brightness is from the image's. Outputs follow the layout the dynamic shaders read:
 * global[6*knot + 2*channel + (w, b)], local the same 54 floats per cell in row-major cells, fusion
 * one weight per cell. Deflicker averages the measurements and curves over frames.
 */
@Implements(PFCDynamicManager::class)
class ShadowPFCDynamicManager {

    private var handle = 0L
    private var modelSize = 0
    private var curveAvg = 0f
    private var imageAvg = 0f
    private var lastMeans: FloatArray? = null
    private var lastGlobal: FloatArray? = null
    private var lastLocal: FloatArray? = null

    @Implementation
    protected fun nativeNew(apiKey: String, cert: String, model: MappedByteBuffer, useGpu: Boolean): Long {
        modelSize = model.capacity()
        handle = NEXT_HANDLE.incrementAndGet()
        return handle
    }

    @Implementation
    protected fun checkCertificateStatic(apiKey: String, cert: String): Int = NO_DAYS_LEFT

    @Implementation
    protected fun checkCertificate(): Int = NO_DAYS_LEFT

    @Implementation
    protected fun resetDeflicker() {
        lastMeans = null
        lastGlobal = null
        lastLocal = null
    }

    @Implementation
    protected fun setDeflickerParams(curveAvg: Float, imageAvg: Float) {
        this.curveAvg = curveAvg
        this.imageAvg = imageAvg
    }

    @Implementation
    protected fun cleanup() {
        resetDeflicker()
        handle = 0L
    }

    /**
     * Each Int holds one pixel's 4 bytes in memory order (little-endian), as the buffer variant
     * reads them.
     */
    @Implementation
    protected fun modelInputFrom256RGBAArray(
        srcArray: IntArray,
        dstBuffer: FloatBuffer,
        bgr: Boolean,
        aLast: Boolean,
        flipVertical: Boolean
    ) {
        toModelInput(dstBuffer, bgr, flipVertical) { pixel, byte ->
            val shift = 8 * (if (aLast) byte else (byte + 1) % 4)
            (srcArray[pixel] ushr shift) and 0xFF
        }
    }

    /**
     * Reads from index 0 whatever the buffers' positions, as native code reading their addresses.
     */
    @Implementation
    protected fun modelInputFrom256RGBABuffer(
        srcBuffer: ByteBuffer,
        dstBuffer: FloatBuffer,
        bgr: Boolean,
        aLast: Boolean,
        flipVertical: Boolean
    ) {
        toModelInput(dstBuffer, bgr, flipVertical) { pixel, byte ->
            srcBuffer.get(pixel * 4 + if (aLast) byte else byte + 1).toInt() and 0xFF
        }
    }

    /**
     * Writes 256*256 pixels as 3 floats in 0..1 (RGB, or BGR), rows turned upside down on request.
     * channelByte(pixel, c) gives channel c (0 = r, 1 = g, 2 = b) of the source pixel.
     */
    private inline fun toModelInput(
        dstBuffer: FloatBuffer,
        bgr: Boolean,
        flipVertical: Boolean,
        channelByte: (Int, Int) -> Int
    ) {
        for (y in 0 until SIZE) {
            val srcRow = if (flipVertical) SIZE - 1 - y else y
            for (x in 0 until SIZE) {
                val src = srcRow * SIZE + x
                val dst = (y * SIZE + x) * 3
                for (c in 0 until 3) {
                    dstBuffer.put(dst + (if (bgr) 2 - c else c), channelByte(src, c) / 255f)
                }
            }
        }
    }

    @Implementation
    protected fun modelRun(input: FloatBuffer, global: FloatArray, local: FloatArray, fusion: FloatArray): Boolean {
        if (handle == 0L || input.capacity() < SIZE * SIZE * 3) return false

        // Means per cell and channel, then of the whole image.
        val means = FloatArray(CELLS * CELLS * 3)
        val cellPixels = CELL * CELL
        for (y in 0 until SIZE) {
            for (x in 0 until SIZE) {
                val cell = (y / CELL) * CELLS + x / CELL
                for (c in 0 until 3) {
                    means[cell * 3 + c] += input.get((y * SIZE + x) * 3 + c) / cellPixels
                }
            }
        }
        // Deflicker: the measurements move only part of the way toward the new frame.
        lastMeans?.let { last -> for (i in means.indices) means[i] = last[i] * imageAvg + means[i] * (1 - imageAvg) }
        lastMeans = means.copyOf()

        val imageMean = FloatArray(3) { c -> (0 until CELLS * CELLS).sumOf { means[it * 3 + c].toDouble() }.toFloat() / (CELLS * CELLS) }
        val imageLuma = imageMean.average().toFloat()
        // Grey world toward a mid-tone: every channel aims at the same target.
        val target = (imageLuma + 0.5f) / 2

        for (c in 0 until 3) writeCurve(global, 0, c, gamma(imageMean[c], target))
        var spread = 0f
        for (cell in 0 until CELLS * CELLS) {
            val cellLuma = (means[cell * 3] + means[cell * 3 + 1] + means[cell * 3 + 2]) / 3
            for (c in 0 until 3) writeCurve(local, cell * CELL_FLOATS, c, gamma(means[cell * 3 + c], target))
            fusion[cell] = abs(cellLuma - imageLuma)
            spread += fusion[cell] * fusion[cell]
        }
        // Weights relative to the image's own spread of cell brightness, capped at 1.
        val norm = sqrt(spread / (CELLS * CELLS)).coerceAtLeast(1e-3f) * 2
        for (cell in 0 until CELLS * CELLS) fusion[cell] = (fusion[cell] / norm).coerceIn(0f, 1f)

        lastGlobal?.let { last -> for (i in global.indices) global[i] = last[i] * curveAvg + global[i] * (1 - curveAvg) }
        lastLocal?.let { last -> for (i in local.indices) local[i] = last[i] * curveAvg + local[i] * (1 - curveAvg) }
        lastGlobal = global.copyOf()
        lastLocal = local.copyOf()
        return true
    }

    /**
     * Strength 0 gives the identity (w = 1, b = 0), 1 keeps the curves. Flipping turns the cell
     * rows of the local curves and the fusion weights upside down.
     */
    @Implementation
    protected fun processModelOutput(
        global: FloatArray,
        local: FloatArray,
        fusion: FloatArray,
        strength: Float,
        flipVertical: Boolean
    ): Boolean {
        val s = strength.coerceIn(0f, 1f)
        for (i in 0 until global.size step 2) {
            global[i] = global[i] * s + (1 - s)
            global[i + 1] *= s
        }
        for (i in 0 until local.size step 2) {
            local[i] = local[i] * s + (1 - s)
            local[i + 1] *= s
        }
        if (flipVertical) {
            for (row in 0 until CELLS / 2) {
                val other = CELLS - 1 - row
                for (i in 0 until CELLS * CELL_FLOATS) {
                    val a = row * CELLS * CELL_FLOATS + i
                    val b = other * CELLS * CELL_FLOATS + i
                    local[a] = local[b].also { local[b] = local[a] }
                }
                for (x in 0 until CELLS) {
                    val a = row * CELLS + x
                    val b = other * CELLS + x
                    fusion[a] = fusion[b].also { fusion[b] = fusion[a] }
                }
            }
        }
        return true
    }

    /**
     * Gamma that maps mean to target, kept within 0.5..2.
     */
    private fun gamma(mean: Float, target: Float): Float {
        val m = mean.coerceIn(0.01f, 0.99f)
        return (ln(target) / ln(m)).coerceIn(0.5f, 2f)
    }

    /**
     * Writes x^gamma as one line per knot: the segment from knot k to k + 1 (the last knot reuses
     * the segment before it).
     */
    private fun writeCurve(dst: FloatArray, offset: Int, channel: Int, gamma: Float) {
        for (knot in 0 until KNOTS) {
            val start = if (knot == KNOTS - 1) knot - 1 else knot
            val x0 = start / (KNOTS - 1f)
            val x1 = (start + 1) / (KNOTS - 1f)
            val w = (x1.pow(gamma) - x0.pow(gamma)) / (x1 - x0)
            val b = x0.pow(gamma) - w * x0
            dst[offset + 6 * knot + 2 * channel] = w
            dst[offset + 6 * knot + 2 * channel + 1] = b
        }
    }

    companion object {
        private const val NO_DAYS_LEFT = 0
        private const val SIZE = 256
        private const val CELLS = 16
        private const val CELL = SIZE / CELLS
        private const val KNOTS = 9
        private const val CELL_FLOATS = KNOTS * 3 * 2
        private val NEXT_HANDLE = AtomicLong()
    }
}
