/*
 * Draws a loaded bitmap through the dynamic shader onto a GLSurfaceView, and can draw it again at
 * full image resolution into an offscreen framebuffer to read back a result bitmap. The vertex and
 * texture-coordinate buffers are shared by both paths. adjustImageSize fills them for the surface,
 * getResultBitmap(listener) refills them for the image, and resetViewPortSize restores the surface
 * layout afterwards. Geometry is computed only once both the surface size and the image size are
 * known, so rotation and flip values set earlier are kept in fields and applied later. All GLES
 * calls need the GL context current on the calling thread.
 */
package photos.eyeq.dynamic.image

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.util.Log
import android.util.Size
import photos.eyeq.dynamic.ImageResultListener
import photos.eyeq.dynamic.eglx.EglxUtils
import photos.eyeq.dynamic.eglx.FrameBufferObject
import photos.eyeq.dynamic.eglx.shader.DynamicShaderImage
import photos.eyeq.dynamic.eglx.shader.PreviewShader
import photos.eyeq.dynamic.ktx.BitmapX
import photos.eyeq.dynamic.ktx.insert
import photos.eyeq.dynamic.ktx.isValid
import photos.eyeq.dynamic.model.DynamicOutputs
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class ImageRenderer : GLSurfaceView.Renderer {
    private val dynamicShader = DynamicShaderImage()
    private val previewShader = PreviewShader()
    private val resultFbo = FrameBufferObject()
    private val textureUtils = ImageTextureUtils()
    // -1 means no texture has been loaded yet
    private var textureId = -1

    private var rotation = ImageRotation.NORMAL
    private var flipHorizontal = false
    private var flipVertical = false
    private var scale = ImageScaleType.CENTER_INSIDE

    private lateinit var vertexBuffer: FloatBuffer
    private lateinit var coordBuffer: FloatBuffer
    private lateinit var surfaceSize: Size
    private lateinit var imageSize: Size
    private lateinit var pixelsBuffer: ByteBuffer

    init {
        setup()
    }

    private fun setup() {
        vertexBuffer = EglxUtils.createFloatBuffer(textureUtils.vertexSize)
        coordBuffer = EglxUtils.createFloatBuffer(textureUtils.coordinatesSize)
    }

    fun setImageBitmap(bitmap: Bitmap) {
        // The current id goes in, and the returned pair gives the id to use from now on plus the
        // bitmap's size.
        val result = EglxUtils.loadBitmap(textureId, bitmap)
        textureId = result.first
        imageSize = result.second
        Log.d("ImageRenderer", "setImageBitmap: $imageSize")
        // The pixel buffer and the result FBO are sized to the image, not the surface, so the
        // offscreen read covers the whole image.
        pixelsBuffer = EglxUtils.createPixelBuffer(imageSize)
        resultFbo.setup(imageSize)
        adjustImageSize()
    }

    fun setRotation(rotation: ImageRotation) {
        this.rotation = rotation
        adjustImageSize()
    }

    fun setFlipHorizontal(flip: Boolean) {
        flipHorizontal = flip
        adjustImageSize()
    }

    fun setFlipVertical(flip: Boolean) {
        flipVertical = flip
        adjustImageSize()
    }

    fun setDynamicParams(outputs: DynamicOutputs) {
        dynamicShader.setDynamicParams(outputs)
    }

    fun setStrength(strength: Float) {
        dynamicShader.tweak(strength)
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES30.glClearColor(0f, 0f, 0f, 1f)
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        dynamicShader.setup()
        previewShader.setup()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        surfaceSize = Size(width, height)
        GLES30.glViewport(0, 0, width, height)
        adjustImageSize()
    }

    override fun onDrawFrame(gl: GL10?) {
        // Framebuffer 0 is rebound here because getResultBitmap(listener) leaves resultFbo enabled
        // and resetViewPortSize does not unbind it.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        GLES30.glViewport(0, 0, surfaceSize.width, surfaceSize.height)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        dynamicShader.draw(textureId, vertexBuffer, coordBuffer)
    }

    private fun adjustImageSize() {
        // Returns until both onSurfaceChanged and setImageBitmap have run; the buffers then keep
        // their previous contents.
        if (!::surfaceSize.isInitialized || !::imageSize.isInitialized) {
            return
        }
        if (!surfaceSize.isValid || !imageSize.isValid) {
            return
        }
        textureUtils.calc(surfaceSize, imageSize, scale, rotation, flipHorizontal, flipVertical)
        vertexBuffer.insert(textureUtils.vertex)
        coordBuffer.insert(textureUtils.coordinates)
    }

    fun getResultBitmap(): Bitmap {
        // Only checks that a texture exists; readPixels captures the current surface, so the
        // result has the surface size and includes any letterbox area.
        require(textureId != -1) {
            "Set bitmap image and params before call get result"
        }
        return readPixels()
    }

    fun getResultBitmap(listener: ImageResultListener) {
        // Using imageSize as both target and source makes the quad fill the image-sized FBO.
        // Vertical flip is forced to true, since glReadPixels returns rows bottom-up while a
        // Bitmap is filled top-down, so the caller's flipVertical is not used here.
        textureUtils.calc(imageSize, imageSize, scale, rotation, flipHorizontal, true)
        vertexBuffer.insert(textureUtils.vertex)
        coordBuffer.insert(textureUtils.coordinates)

        resultFbo.enable()
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        GLES30.glViewport(0, 0, imageSize.width, imageSize.height)

        dynamicShader.draw(textureId, vertexBuffer, coordBuffer)

        // clear() resets the position to 0 so glReadPixels writes from the start, and rewind()
        // lets copyPixelsFromBuffer read from the start.
        pixelsBuffer.clear()
        val readTime = SystemClock.uptimeMillis()
        GLES30.glReadPixels(
            0,
            0,
            imageSize.width,
            imageSize.height,
            GLES30.GL_RGBA,
            GLES30.GL_UNSIGNED_BYTE,
            pixelsBuffer
        )
        Log.d("ImageRenderer", "renderResult readTime: ${SystemClock.uptimeMillis() - readTime} ")
        pixelsBuffer.rewind()
        val bitmap = BitmapX.create(imageSize)
        bitmap.copyPixelsFromBuffer(pixelsBuffer)

        // Restores the surface geometry and viewport so the next onDrawFrame shows the on-screen
        // layout again.
        resetViewPortSize()
        listener.onReady(bitmap)
    }

    private fun resetViewPortSize() {
        textureUtils.calc(surfaceSize, imageSize, scale, rotation, flipHorizontal, flipVertical)
        vertexBuffer.insert(textureUtils.vertex)
        coordBuffer.insert(textureUtils.coordinates)
        GLES30.glViewport(0, 0, surfaceSize.width, surfaceSize.height)
    }

    private fun readPixels(): Bitmap {
        // Allocates a new surface-sized buffer on each call and reads from whichever framebuffer
        // is currently bound.
        val surfaceBuffer = EglxUtils.createPixelBuffer(surfaceSize)
        val readTime = SystemClock.uptimeMillis()
        GLES30.glReadPixels(
            0,
            0,
            surfaceSize.width,
            surfaceSize.height,
            GLES30.GL_RGBA,
            GLES30.GL_UNSIGNED_BYTE,
            surfaceBuffer
        )
        Log.d("ImageRenderer", "renderResult readTime: ${SystemClock.uptimeMillis() - readTime} ")
        surfaceBuffer.rewind()
        val bitmap = BitmapX.create(surfaceSize)
        bitmap.copyPixelsFromBuffer(surfaceBuffer)

        return bitmap
    }

    fun release() {
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        dynamicShader.release()
        // Resetting to -1 makes getResultBitmap() fail its require check until a new bitmap is
        // loaded.
        textureId = -1
    }

}
