/*
 * Draws one uploaded bitmap as a textured quad through either the PerfectlyClearFilter or the
 * DynamicFilter, chosen by filterType. setImageBitmap uploads the image and records its size, and
 * onSurfaceChanged records the viewport size. Each of these, like the rotation and flip setters,
 * calls adjustImageScaling, which rewrites cubeBuffer and textureBuffer in place. onDrawFrame then
 * hands the texture id and both buffers to the chosen filter. Every method that touches GL must
 * run on the GL thread after onSurfaceCreated, with the context current.
 */
package io.prirolor.shared.preview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.util.Log
import io.prirolor.shared.ktx.max
import io.prirolor.shared.preview.filter.DynamicFilter
import io.prirolor.shared.preview.filter.PerfectlyClearFilter
import io.prirolor.shared.preview.model.ImageScaleType
import io.prirolor.shared.preview.model.TextureRotation
import io.prirolor.shared.preview.model.TextureRotationUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.roundToInt

class PerfectlyClearRenderer : GLSurfaceView.Renderer {

    /**
     * Quad corners in clip space, as x,y pairs in triangle-strip order; adjustImageScaling never
     * changes this array, only builds new arrays from it.
     */
    private val CUBE = floatArrayOf(
        -1.0f, -1.0f,
        1.0f, -1.0f,
        -1.0f, 1.0f,
        1.0f, 1.0f,
    )

    /**
     * Vertex positions and texture coordinates handed to the filters on every draw; both are
     * direct, native-order buffers so GL can read them, and adjustImageScaling refills them in
     * place.
     */
    private lateinit var cubeBuffer: FloatBuffer
    private lateinit var textureBuffer: FloatBuffer

    /**
     * -1 means no texture exists in the current GL context; this value is what the next upload
     * passes to EglUtils.loadTexture.
     */
    private var textureId = -1
    private val pfcFilter: PerfectlyClearFilter = PerfectlyClearFilter()
    private val dynamicFilter: DynamicFilter = DynamicFilter()
    private var filterType = PfcFilterType.DEFAULT
    private var rotation: TextureRotation = TextureRotation.NORMAL
    private var flipHorizontal = false
    private var flipVertical = false
    private var scale: ImageScaleType = ImageScaleType.CENTER_INSIDE

    /**
     * Image sizes after even-width padding, and viewport sizes; adjustImageScaling does nothing
     * while any of the four is zero.
     */
    private var imageWidth = 0
    private var imageHeight = 0
    private var outputWidth = 0
    private var outputHeight = 0

    private var pixelBufferHolder: ByteBuffer? = null

    private fun getPixelBuffer(): ByteBuffer {
        return pixelBufferHolder!!
    }

    init {
        setup()
    }

    private fun setup() {
        cubeBuffer = ByteBuffer
            .allocateDirect(CUBE.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        // Rewinding after put lets GL read from the first float; without it the position would sit
        // at the end of the buffer.
        cubeBuffer.put(CUBE).position(0)

        // Left unfilled here; adjustImageScaling fills it once both the image and output sizes are
        // known.
        textureBuffer = ByteBuffer
            .allocateDirect(TextureRotationUtil.ROTATION_SIZE * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        // A new GL context, also after a pause, needs the programs built and the image texture
        // allocated again.
        pfcFilter.init()
        dynamicFilter.init()
        textureId = -1
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        Log.d("PerfectlyClearRenderer", "onSurfaceChanged: w:$width x h:$height")
        outputWidth = width
        outputHeight = height
        val bufferSize: Int = outputWidth * outputHeight * 4
        pixelBufferHolder?.clear()
        pixelBufferHolder = null
        // Holds width * height * 4 bytes, one RGBA byte group per viewport pixel; for example,
        // 1080x1920 needs 8,294,400 bytes.
        pixelBufferHolder = ByteBuffer.allocateDirect(bufferSize)
        pixelBufferHolder?.order(ByteOrder.LITTLE_ENDIAN)
        GLES20.glViewport(0, 0, width, height)
        adjustImageScaling()
        // Draws at once, so the resized surface shows the image without waiting for a
        // requestRender.
        onDrawFrame(null)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        when (filterType) {
            PfcFilterType.DEFAULT -> {
                pfcFilter.onDraw(textureId, cubeBuffer, textureBuffer)
            }

            PfcFilterType.DYNAMIC -> {
                dynamicFilter.onDraw(textureId, cubeBuffer, textureBuffer)
            }

            else -> {
            }
        }
    }

    fun setImageBitmap(bitmap: Bitmap, recycle: Boolean) {
        var scaledBitmap = bitmap
        val width = bitmap.width
        val height = bitmap.height
        // Force even image size(width)
        if (width % 2 == 1) {
            // The copy is one pixel wider, with a transparent column on the right; for example,
            // 101x80 becomes 102x80. Only this copy, not the caller's bitmap, then goes to
            // loadTexture.
            scaledBitmap = Bitmap.createBitmap(width + 1, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(scaledBitmap)
            canvas.drawARGB(0x00, 0x00, 0x00, 0x00)
            canvas.drawBitmap(bitmap, 0f, 0f, null)
        }
        imageWidth = scaledBitmap.width
        imageHeight = scaledBitmap.height
        // The returned id is stored, and every later draw and upload uses it.
        textureId = EglUtils.loadTexture(scaledBitmap, textureId, recycle)
        adjustImageScaling()
    }

    fun setParams(
        globalMap: FloatArray,
        localMap: FloatArray,
        fusionMap: FloatArray
    ) {
        // Only the DynamicFilter receives these values, so they show only while filterType is
        // DYNAMIC; setStrength likewise reaches only that filter.
        dynamicFilter.setDynamicParams(globalMap, localMap, fusionMap)
    }

    fun setStrength(strength: Float) {
        dynamicFilter.tweak(strength)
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
     * Scales the image by the larger of the two output/image ratios, so that it covers the output.
     * It then expresses the scaled size as a fraction of the output in ratioWidth and ratioHeight.
     * Example: output 1000x500 and image 400x400 give ratios 2.5 and 1.25, so ratioMax is 2.5. The
     * scaled size is then 1000x1000, with ratioWidth 1.0 and ratioHeight 2.0.
     */
    private fun adjustImageScaling() {
        if (outputWidth == 0 || outputHeight == 0) {
            return
        }
        if (imageWidth == 0 || imageHeight == 0) {
            return
        }
        var outputWidth = outputWidth.toFloat()
        var outputHeight = outputHeight.toFloat()
        val imageWidth = imageWidth.toFloat()
        val imageHeight = imageHeight.toFloat()
        // Quarter turns swap the output axes
        if (rotation === TextureRotation.ROTATION_270 || rotation === TextureRotation.ROTATION_90) {
            outputWidth = this.outputHeight.toFloat()
            outputHeight = this.outputWidth.toFloat()
        }
        val ratio1 = outputWidth / imageWidth
        val ratio2 = outputHeight / imageHeight
        val ratioMax = ratio1.max(ratio2)
        val imageWidthNew = (imageWidth * ratioMax).roundToInt()
        val imageHeightNew = (imageHeight * ratioMax).roundToInt()
        val ratioWidth = imageWidthNew / outputWidth
        val ratioHeight = imageHeightNew / outputHeight

        var cube = CUBE
        var textureCords = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical)
        when (scale) {
            ImageScaleType.CENTER_CROP -> {
                // CENTER_CROP keeps the full quad and trims the texture coordinates instead. In
                // the example, distHorizontal is 0 and distVertical is 0.25, so v runs from 0.25
                // to 0.75 and half the image height is cut away.
                val distHorizontal = (1 - 1 / ratioWidth) / 2
                val distVertical = (1 - 1 / ratioHeight) / 2
                textureCords = floatArrayOf(
                    addDistance(textureCords[0], distHorizontal), addDistance(textureCords[1], distVertical),
                    addDistance(textureCords[2], distHorizontal), addDistance(textureCords[3], distVertical),
                    addDistance(textureCords[4], distHorizontal), addDistance(textureCords[5], distVertical),
                    addDistance(textureCords[6], distHorizontal), addDistance(textureCords[7], distVertical),
                )
            }
            ImageScaleType.CENTER_INSIDE -> {
                // CENTER_INSIDE keeps the texture coordinates and shrinks the quad. In the
                // example, x is divided by 2 and y by 1, which gives a 500x500 square centred in
                // the 1000x500 viewport.
                cube = floatArrayOf(
                    CUBE[0] / ratioHeight, CUBE[1] / ratioWidth,
                    CUBE[2] / ratioHeight, CUBE[3] / ratioWidth,
                    CUBE[4] / ratioHeight, CUBE[5] / ratioWidth,
                    CUBE[6] / ratioHeight, CUBE[7] / ratioWidth
                )
            }
            else -> {
            }
        }
        // clear only resets position and limit; put then overwrites all eight floats, and
        // position(0) rewinds for GL.
        cubeBuffer.clear()
        cubeBuffer.put(cube).position(0)
        textureBuffer.clear()
        textureBuffer.put(textureCords).position(0)
    }

    private fun addDistance(coordinate: Float, distance: Float): Float {
        // Assumes each coordinate is 0 or 1: a 0 edge moves inward to distance, and any other
        // value moves to 1 - distance.
        return if (coordinate == 0.0f) distance else 1 - distance
    }

    fun setFilterType(filterType: PfcFilterType) {
        if (this.filterType != filterType) {
            this.filterType = filterType
        }
    }

    fun setRotation(rotation: TextureRotation, flipHorizontal: Boolean, flipVertical: Boolean) {
        // The flips are stored first, so the single adjustImageScaling call inside setRotation
        // uses all three new values.
        this.flipHorizontal = flipHorizontal
        this.flipVertical = flipVertical
        setRotation(rotation)
    }

    fun setScaleType(scaleType: ImageScaleType) {
        // Unlike the rotation and flip setters, this does not call adjustImageScaling, so the new
        // type applies at the next surface change, image upload, rotation or flip.
        scale = scaleType
    }

    fun finishRender() {
        // Blocks until every GL command issued so far has completed.
        GLES30.glFinish()
    }

    fun release() {
        // Must run on the GL thread with the context current; textureId is reset so that a later
        // upload starts without the deleted name.
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        textureId = -1
        GLES20.glDeleteProgram(pfcFilter.program)
        GLES20.glDeleteProgram(dynamicFilter.program)
    }
}
