/*
 * Draws a bitmap through a DynamicFilterVert on each GLSurfaceView frame and can read the drawn
 * frame back as a bitmap. setImageBitmap uploads the image as a texture and records its size.
 * onSurfaceChanged records the surface size, allocates the RGBA readback buffer and binds the
 * filter program. Both then call adjustImageScaling, which rewrites the shared cubeBuffer and
 * textureBuffer that onDrawFrame passes to the filter. Rotation and flip setters recompute at
 * once, while setScaleType only takes effect at the next recompute. Timings go to an optional
 * bench listener.
 */
package io.prirolor.eglx.image.compute

import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.util.Log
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

// 정점셰이더 방식 GPU 필터 렌더러
class DynamicRendererVert(surface: GLSurfaceView) : GLSurfaceView.Renderer {

    private var filter: DynamicFilterVert = DynamicFilterVert(surface.context)
    private var outputWidth = 0
    private var outputHeight = 0

    private var imageWidth = 0
    private var imageHeight = 0
    private var benchListener: ImageBenchListener? = null

    private var pixelBufferHolder: ByteBuffer? = null
    /**
     * Reading this before onSurfaceChanged has run throws, because the holder starts as null and
     * the getter uses a non-null assertion.
     */
    private var pixelBuffer: ByteBuffer
        get() = pixelBufferHolder!!
        set(byteBuffer) {
            pixelBufferHolder = byteBuffer
        }

    /**
     * Four x,y corner pairs in clip space. adjustImageScaling builds scaled copies and never
     * changes this array.
     */
    private val CUBE = floatArrayOf(
        -1.0f, -1.0f,  // 0 bottom left
        1.0f, -1.0f,  // 1 bottom right
        -1.0f, 1.0f,  // 2 top left
        1.0f, 1.0f
    ) // 3 top right

    private lateinit var cubeBuffer: FloatBuffer
    private lateinit var textureBuffer: FloatBuffer
    private var rotation = TextureRotation.NORMAL
    private var flipHorizontal = false
    private var flipVertical = false
    private var scale = ImageScaleType.CENTER_INSIDE
    /**
     * -1 means no texture is loaded. getResultBitmap checks for it, and release sets it back.
     */
    private var textureId = -1
    private val textures = intArrayOf(-1, -1)

    init {
        setup()
    }

    /**
     * The buffers are direct and in native order so GL can read them. cubeBuffer starts as the
     * full quad, and textureBuffer stays unfilled until adjustImageScaling runs with both sizes
     * known.
     */
    private fun setup() {
        cubeBuffer = ByteBuffer.allocateDirect(CUBE.size * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        cubeBuffer.put(CUBE).position(0)
        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.ROTATION_SIZE * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Set the background frame color
        GLES20.glClearColor(0f, 0f, 0f, 1f)

        // disable depth testing
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)

        filter.ifNeedInit()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        outputWidth = width
        outputHeight = height

        // Four bytes per RGBA pixel, so a 1080x1920 surface needs 8,294,400 bytes.
        val pixelBufferSize = width * height * 4
        if (hasPixelBuffer())
            pixelBuffer.clear()

        pixelBuffer = ByteBuffer.allocateDirect(pixelBufferSize)
            .apply {
                order(ByteOrder.LITTLE_ENDIAN)
            }

        // Adjust the viewport based on geometry changes, such as screen rotation
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(filter.program)
        // Scaling depends on the output size, so it is recomputed on every surface change.
        adjustImageScaling()
    }

    override fun onDrawFrame(gl: GL10?) {
        val startTime = System.currentTimeMillis()
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        filter.onDraw(textureId, cubeBuffer, textureBuffer)
        // glFinish blocks until the GPU is done, so the measured time covers the actual drawing
        // and not just submitting the commands.
        GLES20.glFinish()
        val elapseTime = System.currentTimeMillis() - startTime
        benchListener?.onRender(elapseTime)
    }

    fun setImageBitmap(bitmap: Bitmap, recycle: Boolean) {
        val startTime = System.currentTimeMillis()
        // Pad odd widths by one column to make them even
        val imageBitmap = if (bitmap.width % 2 == 1) {
            Bitmap.createBitmap(bitmap.width + 1, bitmap.height, Bitmap.Config.ARGB_8888).also {
                val canvas = Canvas(it)
                canvas.drawARGB(0, 0, 0, 0)
                canvas.drawBitmap(bitmap, 0f, 0f, null)
            }
        } else bitmap
        imageWidth = imageBitmap.width
        imageHeight = imageBitmap.height

        textureId = DynamicEglUtils.loadTexture(
            img = imageBitmap,
            usedTexId = textureId,
            recycle = recycle
        )

        // Recomputes the quad and texture coordinates for the new image size. This does nothing
        // until onSurfaceChanged has set the output size.
        adjustImageScaling()
        val elapseTime = System.currentTimeMillis() - startTime
        benchListener?.onLoadTexture(elapseTime)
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

    fun setFlipHorizontal(flip: Boolean) {
        this.flipHorizontal = flip
        adjustImageScaling()
    }

    fun setFlipVertical(flip: Boolean) {
        this.flipVertical = flip
        adjustImageScaling()
    }

    /**
     * Sets both flips first so that the delegated call recomputes the scaling only once.
     */
    fun setRotation(rotation: TextureRotation, flipHorizontal: Boolean, flipVertical: Boolean) {
        this.flipHorizontal = flipHorizontal
        this.flipVertical = flipVertical
        setRotation(rotation)
    }

    fun setScaleType(scaleType: ImageScaleType) {
        scale = scaleType
    }

    fun setBenchListener(listener: ImageBenchListener) {
        this.benchListener = listener
    }

    /**
     * glReadPixels reads the current framebuffer, so this must run on the GL thread after a frame
     * has been drawn.
     */
    fun getResultBitmap(): Bitmap {
        if (textureId == -1)
            throw IllegalArgumentException("Set bitmap image and params before call get result")
        return readPixels()
    }

    private fun hasPixelBuffer() = pixelBufferHolder != null

    private fun adjustImageScaling() {
        // Until both the surface size and the image size are known, the buffers keep their
        // previous contents.
        if (outputWidth == 0 || outputHeight == 0 || imageWidth == 0 || imageHeight == 0) return

        var outputWidth = outputWidth.toFloat()
        var outputHeight = outputHeight.toFloat()
        val imageWidth = imageWidth.toFloat()
        val imageHeight = imageHeight.toFloat()

        // For a quarter turn, the output sides are swapped so the ratios compare sizes in the
        // image's own orientation.
        if (rotation == TextureRotation.ROTATION_270 || rotation == TextureRotation.ROTATION_90) {
            outputWidth = this.outputHeight.toFloat()
            outputHeight = this.outputWidth.toFloat()
        }

        val ratio1 = outputWidth / imageWidth
        val ratio2 = outputHeight / imageHeight
        // The larger ratio scales the image until it covers the output. For example, output
        // 1080x1920 and image 1000x1000 give 1.92, so the new size is 1920x1920, ratioWidth is
        // about 1.778 and ratioHeight is 1.0.
        val ratioMax = ratio1.max(ratio2)
        val imageWidthNew = (imageWidth * ratioMax).roundToInt()
        val imageHeightNew = (imageHeight * ratioMax).roundToInt()

        val ratioWidth = imageWidthNew / outputWidth
        val ratioHeight = imageHeightNew / outputHeight

        var cube = CUBE
        var textureCords = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical)
        when (scale) {
            ImageScaleType.CENTER_CROP -> {
                // In the example, distHorizontal is (1 - 0.5625) / 2 = 0.21875, so u runs from
                // 0.21875 to 0.78125 and the sides are cropped.
                val distHorizontal = (1 - 1 / ratioWidth) / 2
                val distVertical = (1 - 1 / ratioHeight) / 2
                textureCords = floatArrayOf(
                    addDistance(textureCords[0], distHorizontal), addDistance(textureCords[1], distVertical),
                    addDistance(textureCords[2], distHorizontal), addDistance(textureCords[3], distVertical),
                    addDistance(textureCords[4], distHorizontal), addDistance(textureCords[5], distVertical),
                    addDistance(textureCords[6], distHorizontal), addDistance(textureCords[7], distVertical)
                )
            }
            ImageScaleType.CENTER_INSIDE -> {
                // x is divided by ratioHeight and y by ratioWidth. In the example, x stays at ±1
                // and y shrinks to ±0.5625, which gives a 1080x1080 square that fits the width.
                cube = floatArrayOf(
                    CUBE[0] / ratioHeight, CUBE[1] / ratioWidth,
                    CUBE[2] / ratioHeight, CUBE[3] / ratioWidth,
                    CUBE[4] / ratioHeight, CUBE[5] / ratioWidth,
                    CUBE[6] / ratioHeight, CUBE[7] / ratioWidth
                )
            }
            else -> {}
        }

        // clear resets the position so put writes from the start, and position(0) lets GL read all
        // eight values.
        cubeBuffer.clear()
        cubeBuffer.put(cube).position(0)

        textureBuffer.clear()
        textureBuffer.put(textureCords).position(0)
    }

    fun finishRender() {
        GLES30.glFinish()
    }

    private fun readPixels(): Bitmap {
        val startTime = System.currentTimeMillis()
        // Reads the whole surface. glReadPixels returns the bottom row first, and the rows are
        // copied into the bitmap in that order.
        val width = outputWidth
        val height = outputHeight

        pixelBuffer.rewind()
        GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixelBuffer)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        pixelBuffer.rewind()
        // The GL_RGBA byte order matches the in-memory layout of ARGB_8888, so the bytes are
        // copied without conversion.
        bitmap.copyPixelsFromBuffer(pixelBuffer)

        val endTime = System.currentTimeMillis() - startTime
        benchListener?.onReadPixels(endTime)
        Log.w("DynamicRenderer", "readPixels: read time :$endTime")
        return bitmap
    }

    /**
     * GL objects can only be deleted with the context current, so this must run on the GL thread.
     */
    fun release() {
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        textureId = -1
        GLES20.glDeleteProgram(filter.program)
    }

    /**
     * Each texture coordinate is expected to be 0 or 1. A 0 moves inward to distance, and any
     * other value becomes 1 - distance, so with 0.21875 the pair 0 and 1 becomes 0.21875 and
     * 0.78125.
     */
    private fun addDistance(coordinate: Float, distance: Float) = when (coordinate) {
        0f -> distance
        else -> 1 - distance
    }
}
