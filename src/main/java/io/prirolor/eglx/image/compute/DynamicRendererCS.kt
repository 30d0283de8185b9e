/*
 * Renders a bitmap through DynamicFilterCS onto a GLSurfaceView and can read the drawn frame back
 * into a bitmap. setImageBitmap pads odd widths, uploads into the two texture names and calls
 * adjustImageScaling, which rewrites the vertex and texture-coordinate buffers from rotation,
 * flips and scale type. onDrawFrame hands those buffers, the textures and the image size to the
 * filter. onSurfaceChanged records the output size and allocates the readback buffer, so
 * resultBitmap works only on the GL thread after that and after a draw. Timings go to an optional
 * bench listener.
 */
package io.prirolor.eglx.image.compute

import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLES31
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.util.Log
import android.util.Size
import io.prirolor.eglx.image.DynamicEglUtils
import photos.eyeq.dynamic.bench.ImageBenchListener
import io.prirolor.shared.preview.model.ImageScaleType
import io.prirolor.shared.preview.model.TextureRotation
import io.prirolor.shared.preview.model.TextureRotationUtil
import io.prirolor.shared.ktx.max
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.roundToInt

@Suppress("PrivatePropertyName")
class DynamicRendererCS(private val surface: GLSurfaceView? = null) : GLSurfaceView.Renderer {
    /**
     * Corners of the full clip-space square as x,y pairs: bottom-left, bottom-right, top-left,
     * top-right; adjustImageScaling divides these to shrink the quad.
     */
    private val CUBE = floatArrayOf(
        -1.0f, -1.0f,
        1.0f, -1.0f,
        -1.0f, 1.0f,
        1.0f, 1.0f
    )

    /// region Renderer properties

    private var cubeBuffer: FloatBuffer
    /**
     * Zero-filled by allocateDirect until adjustImageScaling first runs with all four sizes
     * non-zero.
     */
    private var textureBuffer: FloatBuffer

    /**
     * -1 means no texture loaded; resultBitmap checks the first slot and release puts both back to
     * -1.
     */
    private val textures = intArrayOf(-1, -1)
    private val filter = DynamicFilterCS(surface!!.context)

    /**
     * Output sizes come from onSurfaceChanged and image sizes from setImageBitmap; all stay zero
     * until then.
     */
    private var outputWidth = 0
    private var outputHeight = 0
    private var imageWidth = 0
    private var imageHeight = 0

    private var rotation = TextureRotation.NORMAL
    private var flipHorizontal = false
    private var flipVertical = false
    private var scale = ImageScaleType.CENTER_INSIDE

    private var benchListener: ImageBenchListener? = null

    /// endregion

    init {
        // Four bytes per float, in native order for GL client-side arrays.
        cubeBuffer = ByteBuffer.allocateDirect(CUBE.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        cubeBuffer.put(CUBE).position(0)
        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.ROTATION_SIZE * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
    }

    /// region Renderer core functions
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        GLES31.glClearColor(0f, 0f, 0f, 1f)
        GLES31.glDisable(GL10.GL_DEPTH_TEST)
        // Runs whenever the surface, and with it the GL context, is created.
        filter.ifNeedInit()
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        outputWidth = width
        outputHeight = height

        // Four bytes per RGBA pixel, e.g. 1080x1920 gives 8,294,400 bytes; rebuilt on each size
        // change so readPixels reads exactly outputWidth by outputHeight.
        val pixelBufferSize = width * height * 4
        pixelBufferHolder?.clear()
        pixelBufferHolder = null
        @Suppress("UNUSED_VALUE")
        pixelBufferHolder = ByteBuffer.allocateDirect(pixelBufferSize).apply {
            order(ByteOrder.LITTLE_ENDIAN)
        }

        GLES31.glViewport(0, 0, width, height)
        // The aspect ratio may have changed, so the quad or crop is recomputed.
        adjustImageScaling()
    }

    override fun onDrawFrame(gl: GL10) {
        val current = System.currentTimeMillis()

        GLES31.glClear(GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT)
        filter.onDraw(
            textures = textures,
            size = Size(imageWidth, imageHeight),
            cubeBuffer = cubeBuffer,
            textureBuffer = textureBuffer
        )
        // Blocks until the GPU finishes, so elapsed covers GPU work rather than only command
        // submission.
        GLES31.glFinish()

        val elapsed = System.currentTimeMillis() - current
        benchListener?.onRender(elapsed)
    }
    /// endregion

    fun setImageBitmap(bitmap: Bitmap, recycle: Boolean) {
        var start = SystemClock.uptimeMillis()
        var mBitmap = bitmap
        // An odd width is padded by one transparent column on the right, e.g. 1001x700 becomes
        // 1002x700 with the source drawn at the origin.
        val sizeFix = mBitmap.width % 2
        if (sizeFix == 1) {
            val newBitmap = Bitmap.createBitmap(mBitmap.width + 1, mBitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(newBitmap)
            canvas.drawARGB(0, 0, 0, 0)
            canvas.drawBitmap(mBitmap, 0F, 0F, null)
            mBitmap = newBitmap
        }
        // Taken after padding, so scaling and the filter see the padded width.
        imageWidth = mBitmap.width
        imageHeight = mBitmap.height

        // The padded copy is always recycled; the source only when the caller asks.
        DynamicEglUtils.loadComputeTexture(textures, mBitmap, recycle || mBitmap !== bitmap)
        // When padded, the texture loader got the copy, so the source is recycled here only if
        // requested.
        if (recycle && mBitmap !== bitmap) bitmap.recycle()

        adjustImageScaling()

        val end = SystemClock.uptimeMillis() - start
        benchListener?.onLoadTexture(end)
    }

    fun setParams(globalMap: FloatArray, localMap: FloatArray, fusionMap: FloatArray) {
        filter.setDynamicParams(globalMap, localMap, fusionMap)
    }

    @Throws(CloneNotSupportedException::class)
    fun setStrength(strength: Float) {
        filter.tweak(strength)
    }

    fun setRotation(rotation: TextureRotation) {
        this.rotation = rotation
        adjustImageScaling()
    }

    fun setFlipHorizontal(flipHorizontal: Boolean) {
        this.flipHorizontal = flipHorizontal
        adjustImageScaling()
    }

    fun setFlipVertical(flipVertical: Boolean) {
        this.flipVertical = flipVertical
        adjustImageScaling()
    }

    /**
     * Flips are stored first so the single adjustImageScaling inside setRotation sees all three
     * values.
     */
    fun setRotation(rotation: TextureRotation, flipHorizontal: Boolean, flipVertical: Boolean) {
        this.flipHorizontal = flipHorizontal
        this.flipVertical = flipVertical
        setRotation(rotation)
    }

    /**
     * Does not recompute buffers; the new type applies at the next rotation, flip, image or
     * surface change.
     */
    fun setScaleType(scaleType: ImageScaleType) {
        scale = scaleType
    }

    fun setBenchListener(listener: ImageBenchListener) {
        this.benchListener = listener
    }

    val resultBitmap: Bitmap
        /**
         * Read the pixels.
         * This function must call inside the renderer thread.
         *
         * @return RGBA bitmap
         */
        get() {
            // Throws IllegalArgumentException when no image is loaded or after release.
            require(textures[0] != -1) { "Set bitmap image and params before call get result" }
            return readPixels()
        }

    private fun adjustImageScaling() {
        // Skips when any of the four sizes is zero. The ratios below are float divisions, so a
        // single zero size would give Infinity or NaN instead of an exception.
        if (outputWidth == 0 || outputHeight == 0 || imageWidth == 0 || imageHeight == 0) {
            return
        }
        var outputWidth = outputWidth.toFloat()
        var outputHeight = outputHeight.toFloat()
        // For 90 and 270 degrees the output sides are swapped so the image is compared with the
        // rotated viewport.
        if (rotation == TextureRotation.ROTATION_270 || rotation == TextureRotation.ROTATION_90) {
            outputWidth = outputHeight
            outputHeight = this.outputWidth.toFloat()
        }
        val ratio1 = outputWidth / imageWidth
        val ratio2 = outputHeight / imageHeight


        val cube = CUBE
        val textureCords = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical)
        // The larger ratio scales the image to cover the output on both sides; e.g. output
        // 1000x500 and image 500x500 give ratios 2 and 1, a 1000x1000 image, ratioWidth 1 and
        // ratioHeight 2.
        val ratioMax = ratio1.max(ratio2)
        val imageWidthNew = (imageWidth * ratioMax).roundToInt()
        val imageHeightNew = (imageHeight * ratioMax).roundToInt()

        val ratioWidth = imageWidthNew / outputWidth
        val ratioHeight = imageHeightNew / outputHeight

        var rCube = cube
        var rTextureCords = textureCords
        when (scale) {
            ImageScaleType.CENTER_INSIDE -> {
                // With the example, x corners become ±0.5 and y stay ±1, a 500x500 quad centred in
                // the 1000x500 view.
                rCube = floatArrayOf(
                    CUBE[0] / ratioHeight, CUBE[1] / ratioWidth,
                    CUBE[2] / ratioHeight, CUBE[3] / ratioWidth,
                    CUBE[4] / ratioHeight, CUBE[5] / ratioWidth,
                    CUBE[6] / ratioHeight, CUBE[7] / ratioWidth
                )
            }
            ImageScaleType.CENTER_CROP -> {
                // With the example, distHorizontal is 0 and distVertical 0.25, so texture y runs
                // 0.25 to 0.75, cutting a quarter from top and bottom.
                val distHorizontal = (1 - 1 / ratioWidth) / 2
                val distVertical = (1 - 1 / ratioHeight) / 2
                rTextureCords = floatArrayOf(
                    addDistance(textureCords[0], distHorizontal), addDistance(textureCords[1], distVertical),
                    addDistance(textureCords[2], distHorizontal), addDistance(textureCords[3], distVertical),
                    addDistance(textureCords[4], distHorizontal), addDistance(textureCords[5], distVertical),
                    addDistance(textureCords[6], distHorizontal), addDistance(textureCords[7], distVertical)
                )
            }
            else -> {
            }
        }
        // clear resets position and limit; position(0) afterwards lets the filter read from the
        // start.
        cubeBuffer.clear()
        cubeBuffer.put(rCube).position(0)

        textureBuffer.clear()
        textureBuffer.put(rTextureCords).position(0)
    }

    fun finishRender() {
        // Acts on the GL context current on the calling thread, so it belongs on the renderer
        // thread.
        GLES31.glFinish()
    }

    /**
     * This method is not thread safe. Don't call it from different threads at the same time.
     *
     * @return RGBA formatted bitmap
     */
    private fun readPixels(): Bitmap {
        val current = System.currentTimeMillis()
        val frameWidth = outputWidth
        val frameHeight = outputHeight
        pixelBuffer.rewind()
        // Reads the whole viewport from the bottom-left origin; GL returns rows bottom row first,
        // and they are copied in that order.
        GLES31.glReadPixels(0, 0, frameWidth, frameHeight, GLES31.GL_RGBA, GLES31.GL_UNSIGNED_BYTE, pixelBuffer)
        val b = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888)
        pixelBuffer.rewind()
        // RGBA bytes match the in-memory layout of ARGB_8888, so the copy needs no channel swap.
        b.copyPixelsFromBuffer(pixelBuffer)
        val end = System.currentTimeMillis() - current
        benchListener?.onReadPixels(end)
        Log.w("DynamicRenderer", "readPixels: read time :$end")
        return b
    }

    /// region Memory Release
    fun release() {
        // Both names are deleted together and reset to -1 so later resultBitmap calls fail the
        // require check.
        GLES31.glDeleteTextures(2, textures, 0)
        textures[0] = -1
        textures[1] = -1
    }

    private fun addDistance(coordinate: Float, distance: Float): Float {
        // Only an exact 0 maps to the inset; every other value maps to 1 minus it, so coordinates
        // are expected to be 0 or 1.
        return if (coordinate == 0.0f) distance else 1 - distance
    }
    /// endregion

    /// region PixelBuffer used for read pixel values

    private var pixelBufferHolder: ByteBuffer? = null
    /**
     * Non-null only after onSurfaceChanged has allocated the holder; reading it earlier throws a
     * NullPointerException.
     */
    private val pixelBuffer: ByteBuffer
        get() {
            return pixelBufferHolder!!
        }
    /// endregion
}
