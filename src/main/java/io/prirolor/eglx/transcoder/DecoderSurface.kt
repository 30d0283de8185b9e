/*
 * Gives a decoder a Surface backed by an external OES texture and draws each decoded frame in two
 * passes. awaitNewImage blocks until onFrameAvailable flags a frame, then latches it and its
 * transform. drawImage draws the frame into a 256x256 framebuffer, reads those pixels into a
 * direct buffer for the frame processor, and draws the frame again at output size into a second
 * framebuffer. It then draws that framebuffer's texture through the dynamic filter into the
 * default framebuffer, using the maps the processor returned. The constructor makes GL calls, so a
 * GL context must be current. Both resolutions must be set before completeParams and drawImage.
 */
package io.prirolor.eglx.transcoder

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.util.Size
import android.view.Surface

import photos.eyeq.dynamic.eglx.FrameBufferObject as EglFbo
import io.prirolor.eglx.egl.EglUtils
import io.prirolor.eglx.models.Rotation
import io.prirolor.eglx.utils.VideoFillUtils
import io.prirolor.eglx.video.VideoDynamicFilter
import io.prirolor.eglx.video.VideoPreviewFilter

import java.nio.ByteBuffer
import java.nio.ByteOrder

class DecoderSurface : SurfaceTexture.OnFrameAvailableListener {
    private lateinit var previewSurface: Surface
    private lateinit var previewTexture: SurfaceTexture

    private lateinit var inputResolution: Size
    private lateinit var outputResolution: Size
    private var frameProcessor: TncProcessor? = null
    /**
     * mvpMatrix is rebuilt every frame as projection times view times model; stMatrix holds the
     * SurfaceTexture transform of the latest latched frame.
     */
    private val mvpMatrix = FloatArray(16)
    private val projMatrix = FloatArray(16)
    private val mMatrix = FloatArray(16)
    private val vMatrix = FloatArray(16)
    private val mvMatrix = FloatArray(16)
    private val stMatrix = FloatArray(16)
    private var eglDisplay: EGLDisplay =
        EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext =
        EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface =
        EGL14.EGL_NO_SURFACE
    private var flipVertical = false
    private var flipHorizontal = false
    private var benchmarkListener: TncBenchmarkListener? = null

    private val previewFilter = VideoPreviewFilter()
    private val dynamicFilter = VideoDynamicFilter()

    private val frameSyncObject = Object() // guards frameAvailable
    /**
     * Set by onFrameAvailable and cleared by awaitNewImage, both under frameSyncObject, so at most
     * one frame is pending at a time.
     */
    private var frameAvailable = false
    private var texName = -1
    /**
     * smallFbo is sized 256x256 and fullFbo to the output resolution, both in completeParams.
     */
    private val smallFbo = EglFbo()
    private val fullFbo = EglFbo()

    /**
     * set the video accord to the angle
     */
    private var rotation = Rotation.NORMAL

    /**
     * ByteBuffer used for glReadPixels
     */
    private val pixelBuffer by lazy {
        // 256 * 256 * 4 = 262144 bytes, one RGBA byte quad per pixel of the 256x256 small
        // framebuffer, so this size must follow smallFbo's size.
        ByteBuffer.allocateDirect(256 * 256 * 4).apply {
            order(ByteOrder.LITTLE_ENDIAN)
        }
    }

    init {
        setup()
    }

    fun setRotation(rotation: Rotation) {
        this.rotation = rotation
    }

    fun setInputResolution(resolution: Size) {
        inputResolution = resolution
    }

    fun setOutputResolution(resolution: Size) {
        outputResolution = resolution
    }

    fun setFlipVertical(flipVertical: Boolean) {
        this.flipVertical = flipVertical
    }

    fun setFlipHorizontal(flipHorizontal: Boolean) {
        this.flipHorizontal = flipHorizontal
    }

    fun setFrameProcessor(processor: TncProcessor) {
        frameProcessor = processor
    }

    fun setBenchmarkListener(listener: TncBenchmarkListener?) {
        benchmarkListener = listener
    }

    /**
     * Needs outputResolution to be set first. With near 5 and bounds of ±1, and a camera 5 units
     * from the origin, a quad corner at x = 1 projects to (2*5/2) * 1 / 5 = 1, so the unit quad
     * fills clip space exactly.
     */
    fun completeParams() {
        val width = outputResolution.width
        val height = outputResolution.height

        // Set the projection matrix
        Matrix.frustumM(
            projMatrix, 0,
            -1f, 1f,
            -1f, 1f,
            5f, 7f
        )
        // Reset the Model Matrix to the Identity Matrix
        Matrix.setIdentityM(mMatrix, 0)

        smallFbo.setup(256, 256)
        fullFbo.setup(width, height)
    }

    fun setup() {
        dynamicFilter.setup()

        // Generate a texture to hold the decoded frames
        val texture_names = IntArray(1)
        GLES20.glGenTextures(1, texture_names, 0)
        texName = texture_names[0]
        texName?.let {
            previewTexture = SurfaceTexture(it)
            previewTexture.setOnFrameAvailableListener(this)
            previewSurface = Surface(previewTexture)
            // SurfaceTexture frames can only be sampled through the external OES target, so the
            // sampler is set up on that target.
            GLES20.glBindTexture(targetTexture, texName)
            EglUtils.setupSampler(targetTexture)

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

            previewFilter.setup()
        }

        // Set up the view matrix
        Matrix.setLookAtM(vMatrix, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f)

        // Query the maximum texture size
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, texture_names, 0)
    }

    /**
     * Throws if the previous frame was not yet taken by awaitNewImage, so the consumer must latch
     * each frame before the decoder delivers the next one.
     */
    override fun onFrameAvailable(st: SurfaceTexture) {
        //得到新的幀圖像
        synchronized(frameSyncObject) {
            if (frameAvailable) {
                throw RuntimeException("frameAvailable already set, frame could be dropped")
            }
            frameAvailable = true
            frameSyncObject.notifyAll()
        }
    }

    fun getSurface(): Surface {
        return previewSurface
    }

    /**
     * Latch the next frame from the decoder.
     */
    fun awaitNewImage() {
        // Waits at most TIMEOUT_MS; any return from wait without the flag set is treated as a
        // timeout and throws.
        synchronized(frameSyncObject) {
            while (!frameAvailable) {
                try {
                    frameSyncObject.wait(TIMEOUT_MS)
                    if (!frameAvailable) {
                        throw RuntimeException("Surface frame wait timed out")
                    }
                } catch (ie: InterruptedException) {
                    // shouldn't happen
                    throw RuntimeException(ie)
                }
            }
            // Cleared inside the lock so the next onFrameAvailable sees the slot free.
            frameAvailable = false
        }

        // Latch the data.
        previewTexture.updateTexImage()
        previewTexture.getTransformMatrix(stMatrix)
    }

    /**
     * Draws the data from the SurfaceTexture onto the current EGL surface.
     */
    fun drawImage() {
        //得到新的矩陣
        Matrix.multiplyMM(mvMatrix, 0, vMatrix, 0, mMatrix, 0)
        Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, mvMatrix, 0)

        // A flip is a scale by -1 on that axis.
        val scaleX = (if (flipHorizontal) -1 else 1).toFloat()
        val scaleY = (if (flipVertical) -1 else 1).toFloat()
        val rotation = rotation.rotation
        // The returned ratios are applied as x and y scale factors along with the flips.
        val (ratioX, ratioY) = VideoFillUtils.getScaleAspectFit(
            rotation, inputResolution.width, inputResolution.height,
            outputResolution.width, outputResolution.height
        )

        Matrix.scaleM(mvpMatrix, 0, scaleX * ratioX, scaleY * ratioY, 1f)
        if (this.rotation != Rotation.NORMAL) {
            // rotateM post-multiplies, so vertices are rotated before the scale is applied, by the
            // negative of the rotation angle about z.
            Matrix.rotateM(mvpMatrix, 0, -this.rotation.rotation.toFloat(), 0f, 0f, 1f)
        }

        //先取得小幀畫面
        smallFbo.enable()
        GLES20.glViewport(0, 0, smallFbo.width, smallFbo.height)

        // on Draw clear the buffer bit
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        //讓預覽濾鏡繪製紋理
        previewFilter.onDraw(texName, mvpMatrix, stMatrix, 1.0f, false)

        //然後重新讀取緩存
        val readStart = System.currentTimeMillis()
        // Reads from whatever framebuffer is bound, so this must stay after the small draw and
        // before fullFbo.enable.
        readBuffer()
        val timeReading = System.currentTimeMillis() - readStart

        // 把紋理送出去做大小畫面得到映射
        val processStart = System.currentTimeMillis()
        // With no processor, output is null and setDynamicParams is skipped for this frame.
        val output = frameProcessor?.onProcessTncBuffer(pixelBuffer)
        val timeProcessing = System.currentTimeMillis() - processStart

        //繪製全尺寸畫面
        val drawStart = System.currentTimeMillis()
        fullFbo.enable()
        GLES20.glViewport(0, 0, fullFbo.width, fullFbo.height)
        output?.let {
            dynamicFilter.setDynamicParams(
                it.globalMap, it.localMap, it.fusionMap
            )
        }

        // on Draw clear the buffer bit
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        //讓預覽畫面繪製
        previewFilter.onDraw(texName, mvpMatrix, stMatrix, 1.0f, false)

        //最後清除小畫面，並把動態畫面繪製到預設畫面
        smallFbo.enable()
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // Binding 0 targets the default framebuffer; the viewport is still the full output size
        // set above.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // Draws the full-size framebuffer's texture through the dynamic filter.
        dynamicFilter.onDraw(fullFbo.texName)
        val timeDrawing = System.currentTimeMillis() - drawStart

        // All three times are wall-clock milliseconds.
        benchmarkListener?.onAvailable(
            timeReading,
            timeProcessing,
            timeDrawing
        )
    }

    private fun readBitmap(): Bitmap {
        pixelBuffer.rewind()
        val bitmapWidth = smallFbo.width
        val bitmapHeight = smallFbo.height
        GLES20.glReadPixels(
            0,
            0,
            bitmapWidth,
            bitmapHeight,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            pixelBuffer
        )

        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(pixelBuffer)
        return bitmap
    }

    /**
     * Read the pixels of the small frame back into the pixel buffer.
     */
    private fun readBuffer() {
        // Rewinding makes glReadPixels write from offset 0; rows arrive bottom row first, in RGBA
        // byte order.
        pixelBuffer.rewind()
        val bitmapWidth = smallFbo.width
        val bitmapHeight = smallFbo.height
        GLES20.glReadPixels(
            0,
            0,
            bitmapWidth,
            bitmapHeight,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            pixelBuffer
        )
    }

    /**
     * Discard all resources held by this class, notably the EGL context.  Also releases the
     * preview Surface and its SurfaceTexture.
     */
    fun release() {
        if (eglDisplay !== EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface)
            EGL14.eglDestroyContext(eglDisplay, eglContext)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(eglDisplay)
        }
        // Releases the decoder's Surface and then its SurfaceTexture.
        previewSurface.release()
        previewTexture.release()

        eglDisplay = EGL14.EGL_NO_DISPLAY
        eglContext = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE

        dynamicFilter.release()
        previewFilter.release()
    }

    companion object {
        /**
         * Ten seconds for awaitNewImage.
         */
        private const val TIMEOUT_MS = 10000L
        private const val targetTexture = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
    }
}
