/*
 * Plays an ExoPlayer video on a GLSurfaceView. The player writes into a SurfaceTexture backed by
 * an external OES texture, and onFrameAvailable flags the new frame and requests a render.
 * onDrawFrame latches that frame and draws it twice: into a small FBO whose pixels go to the
 * processor, and into a surface-sized FBO that the dynamic filter then draws to the screen. Setup
 * has an order: onSurfaceCreated builds the texture and surface, and onSurfaceChanged sizes the
 * FBOs only after setVideoSizeReady(true). Drawing waits until that sizing is done.
 */
package io.prirolor.eglx.player

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Handler
import android.util.Log
import android.view.Surface
import androidx.media3.exoplayer.ExoPlayer
import io.prirolor.eglx.egl.EglUtils
import io.prirolor.eglx.video.VideoDynamicFilter
import io.prirolor.eglx.video.VideoPreviewFilter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import photos.eyeq.dynamic.eglx.FrameBufferObject

/**
 * Draws the player's frames: each one goes into a 256x256 FBO that is read back for the
 * processor, into a full-size FBO, and then through the dynamic filter to the screen.
 */
class ExoPlayerRenderer(
    private val glSurfaceView: GLSurfaceView
) : GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private var exoPlayer: ExoPlayer? = null
    private var exoFrameListener: ExoFrameListener? = null
    private var exoProcessor: ExoProcessor? = null
    private var benchListener: ExoBenchListener? = null

    private lateinit var previewSurface: Surface
    private lateinit var previewTexture: SurfaceTexture
    /**
     * Stays -1 until onSurfaceCreated generates the external texture.
     */
    private var texName = -1
    /**
     * Set by onFrameAvailable and cleared by onDrawFrame, both under this renderer's lock, so each
     * signalled frame is latched once.
     */
    private var updateSurface = false
    private var isVideoSizeReady = false
    /**
     * Stays false until onSurfaceChanged has sized both FBOs; until then onDrawFrame returns at
     * once.
     */
    private var isSurfaceReady = false
    /**
     * Surface width over height; for example, 1080 by 1920 gives 0.5625. It bounds the frustum
     * horizontally and is passed to the preview filter.
     */
    private var aspectRatio = 1f

    private val mvpMatrix = FloatArray(16)
    private val projMatrix = FloatArray(16)
    private val mMatrix = FloatArray(16)
    private val vMatrix = FloatArray(16)
    private val mvMatrix = FloatArray(16)
    /**
     * Starts as identity, so draws before the first latched frame sample untransformed.
     */
    private val stMatrix = FloatArray(16).apply { Matrix.setIdentityM(this, 0) }

    private val previewFilter = VideoPreviewFilter()
    private val dynamicFilter = VideoDynamicFilter()
    private val smallFbo = FrameBufferObject()
    private val fullFbo = FrameBufferObject()

    // 256*256*4 RGBA bytes, matching smallFbo
    private val pixelBuffer by lazy {
        // Allocated on the first draw and reused every frame; direct memory lets GL write into it.
        ByteBuffer.allocateDirect(SMALL_SIZE * SMALL_SIZE * 4).apply {
            order(ByteOrder.LITTLE_ENDIAN)
        }
    }

    fun setExoPlayer(player: ExoPlayer) {
        exoPlayer = player
    }

    fun setDynamicParams(globalMap: FloatArray, localMap: FloatArray, fusionMap: FloatArray) {
        dynamicFilter.setDynamicParams(globalMap, localMap, fusionMap)
    }

    fun setExoFrameListener(listener: ExoFrameListener) {
        exoFrameListener = listener
    }

    fun setExoProcessor(processor: ExoProcessor) {
        exoProcessor = processor
    }

    fun setBenchListener(listener: ExoBenchListener) {
        benchListener = listener
    }

    /**
     * Call on the GL thread. Until the video size is known, onSurfaceChanged skips its setup.
     */
    fun setVideoSizeReady(ready: Boolean) {
        isVideoSizeReady = ready
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        previewFilter.setup()
        dynamicFilter.setup()

        // A fresh texture is made on every surface creation, because a recreated EGL context does
        // not keep the old GL objects.
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        texName = textures[0]
        // The previous texture and surface are kept so they are freed only after the player has
        // switched away from them.
        val oldTexture = if (::previewTexture.isInitialized) previewTexture else null
        val oldSurface = if (::previewSurface.isInitialized) previewSurface else null
        previewTexture = SurfaceTexture(texName)
        previewTexture.setOnFrameAvailableListener(this)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texName)
        EglUtils.setupSampler(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        previewSurface = Surface(previewTexture)
        val newSurface = previewSurface

        // The player must be called on its own looper, not on the GL thread.
        val player = exoPlayer
        // Releasing the old surface after setVideoSurface, on the player's looper, keeps the
        // player from writing to a freed surface; with no player set, they are freed at once.
        if (player != null) {
            Handler(player.applicationLooper).post {
                player.setVideoSurface(newSurface)
                oldSurface?.release()
                oldTexture?.release()
            }
        } else {
            oldSurface?.release()
            oldTexture?.release()
        }
        // Eye at z=5 looking at the origin with +y up; with the frustum's near plane at 5, the z=0
        // plane spans -aspectRatio..aspectRatio by -1..1.
        Matrix.setLookAtM(vMatrix, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        Log.v(LOG_TAG, "onSurfaceChanged: $width x $height")
        // On first setup, returning here leaves isSurfaceReady false, so nothing draws until a
        // later onSurfaceChanged arrives with the size known.
        if (!isVideoSizeReady) {
            return
        }
        // The small FBO stays 256x256 whatever the surface size; the full one matches the surface.
        smallFbo.setup(SMALL_SIZE, SMALL_SIZE)
        fullFbo.setup(width, height)

        aspectRatio = width.toFloat() / height
        Matrix.frustumM(projMatrix, 0, -aspectRatio, aspectRatio, -1f, 1f, 5f, 7f)
        Matrix.setIdentityM(mMatrix, 0)
        GLES20.glViewport(0, 0, width, height)
        isSurfaceReady = true
    }

    override fun onDrawFrame(gl: GL10?) {
        if (!isSurfaceReady) {
            return
        }
        // Shares its lock with onFrameAvailable, so a frame signalled during drawing sets the flag
        // again and is latched on the next call.
        synchronized(this) {
            if (updateSurface) {
                updateSurface = false
                // updateTexImage has to run on the GL thread. It latches the newest frame, and the
                // timestamp passed on belongs to that frame, in nanoseconds.
                previewTexture.updateTexImage()
                previewTexture.getTransformMatrix(stMatrix)
                exoFrameListener?.onFrame(previewTexture.timestamp)
            }
        }
        Matrix.multiplyMM(mvMatrix, 0, vMatrix, 0, mMatrix, 0)
        Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, mvMatrix, 0)

        // Small frame for the processor
        smallFbo.enable()
        GLES20.glViewport(0, 0, smallFbo.width, smallFbo.height)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        previewFilter.onDraw(texName, mvpMatrix, stMatrix, aspectRatio)
        val readStart = System.currentTimeMillis()
        // Rewinding before the read makes glReadPixels fill the buffer from byte 0; rewinding
        // after lets the processor read from the start.
        pixelBuffer.rewind()
        // Reads the still-bound small FBO; this waits for the GPU to finish drawing it, which is
        // part of timeReading.
        GLES20.glReadPixels(0, 0, smallFbo.width, smallFbo.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer)
        pixelBuffer.rewind()
        val timeReading = System.currentTimeMillis() - readStart

        val processStart = System.currentTimeMillis()
        // Runs synchronously on the GL thread, so a slow processor delays this frame. The buffer
        // is overwritten on the next frame, so its contents hold only during this call.
        exoProcessor?.onProcessExoBuffer(pixelBuffer)
        val timeProcessing = System.currentTimeMillis() - processStart

        // Full-size frame, then through the dynamic filter to the screen
        val drawStart = System.currentTimeMillis()
        fullFbo.enable()
        GLES20.glViewport(0, 0, fullFbo.width, fullFbo.height)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        previewFilter.onDraw(texName, mvpMatrix, stMatrix, aspectRatio)

        // Framebuffer 0 is the window; the viewport set for fullFbo already fits it, because both
        // use the surface size.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // Samples the full-size frame from fullFbo's texture, using whatever maps setDynamicParams
        // last set.
        dynamicFilter.onDraw(fullFbo.texName)
        val timeDrawing = System.currentTimeMillis() - drawStart

        // Times come from currentTimeMillis, so a step under a millisecond reports 0.
        benchListener?.onAvailable(timeReading, timeProcessing, timeDrawing)
    }

    @Synchronized
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        updateSurface = true
        // May be called off the GL thread; it only flags the frame and asks for a render, leaving
        // texture work to onDrawFrame.
        glSurfaceView.requestRender()
    }

    /**
     * Called on the GL thread after the player reached its end.
     */
    fun onEnd() {
        exoFrameListener?.onEnd()
    }

    /**
     * Needs the GL context current for the GL objects; the surface and texture are freed anyway.
     */
    fun release() {
        previewFilter.release()
        dynamicFilter.release()
        smallFbo.release()
        fullFbo.release()
        // These checks cover a release that comes before onSurfaceCreated ever ran.
        if (::previewTexture.isInitialized) {
            previewTexture.release()
        }
        if (::previewSurface.isInitialized) {
            previewSurface.release()
        }
    }

    companion object {
        private const val LOG_TAG = "ExoPlayerRenderer"
        private const val SMALL_SIZE = 256
    }
}
