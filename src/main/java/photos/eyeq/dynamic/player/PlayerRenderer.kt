/*
 * Plays ExoPlayer video through a chain of OpenGL passes and sends a downscaled copy of frames out
 * for inference. The decoder writes into a SurfaceTexture that wraps an external texture.
 * onFrameAvailable flags each new frame and requests a render. onDrawFrame then latches the frame
 * and draws it four times: into a 256×256 buffer that is read back, into a full-size buffer,
 * through the dynamic shader into the preview buffer, and finally to the screen. Drawing starts
 * only after onSurfaceChanged has run while isVideoSizeReady is true. setDynamicListener must be
 * called before that first draw.
 */
package photos.eyeq.dynamic.player

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Handler
import android.util.Log
import android.view.Surface
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import photos.eyeq.dynamic.DynamicListener
import photos.eyeq.dynamic.eglx.EglxUtils
import photos.eyeq.dynamic.eglx.FrameBufferObject
import photos.eyeq.dynamic.eglx.shader.DynamicShaderVideo
import photos.eyeq.dynamic.eglx.shader.ExternalShader
import photos.eyeq.dynamic.eglx.shader.PreviewShader
import photos.eyeq.dynamic.model.DynamicOutputs
import photos.eyeq.dynamic.widget.PlayerView

/**
 * [android.opengl.GLSurfaceView.Renderer] that draws the video frames of the player
 * through the dynamic shader and hands downscaled frames to the inference listener.
 */
class PlayerRenderer(
    private val playerView: PlayerView
) : GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    companion object {
        /**
         * The SurfaceTexture's texture has to be bound and sampled as an external OES texture, not
         * as GL_TEXTURE_2D.
         */
        const val targetTexture = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
        private const val LOG_TAG = "PlayerRenderer"
        /**
         * Side length of the square inference buffer, so each readback writes 256 × 256 × 4 =
         * 262144 RGBA bytes into inferencePixels.
         */
        private const val MODEJL_Y_SIZE = 256
    }

    private lateinit var dynamicListener: DynamicListener
    private var exoPlayer: ExoPlayer? = null
    private var isSurfaceReady = false
    /**
     * When this is false, onSurfaceChanged returns before creating the buffers. Nothing is drawn
     * until a later onSurfaceChanged call finds it true.
     */
    var isVideoSizeReady = false
    private lateinit var previewSurface: Surface
    private lateinit var previewTexture: SurfaceTexture
    /**
     * Set in onFrameAvailable and cleared in onDrawFrame. Both sides hold the monitor of this
     * renderer.
     */
    private var updateSurface = false

    // Program variables
    private var texName = -1

    // Transformation matrices
    private val mvpMatrix = FloatArray(16)
    private val projMatrix = FloatArray(16)
    private val mMatrix = FloatArray(16)
    private val vMatrix = FloatArray(16)
    private val mvMatrix = FloatArray(16)
    /**
     * Starts as identity so that any draw before the first latched frame uses untransformed
     * texture coordinates.
     */
    private val stMatrix = FloatArray(16).apply { Matrix.setIdentityM(this, 0) }

    // RGBA pixels read back for inference
    private val inferencePixels by lazy { EglxUtils.createPixelBuffer() }
    /**
     * Stays true from a readback until setDynamicParams runs. Frames drawn in the meantime skip
     * the readback, so at most one frame is out for inference.
     */
    private val isInferenceBusy = AtomicBoolean(false)

    /**
     * Stays at 1 until onSurfaceChanged sets it.
     */
    private var aspectRatio = 1.0f
    private val inferenceFbo = FrameBufferObject()
    private val dynamicFbo = FrameBufferObject()
    private val previewFbo = FrameBufferObject()
    private val externalShader = ExternalShader()
    private val dynamicShader = DynamicShaderVideo()
    private val previewShader = PreviewShader()

    fun setExoPlayer(player: ExoPlayer) {
        exoPlayer = player
    }

    fun setDynamicListener(listener: DynamicListener) {
        dynamicListener = listener
    }

    override fun onSurfaceCreated(
        gl: GL10?,
        config: EGLConfig?
    ) {
        Log.d(LOG_TAG, "onSurfaceCreated: ")
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        // Setup shaders
        externalShader.setup()
        dynamicShader.setup()
        previewShader.setup()

        // Create and bind the texture for SurfaceTexture
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        texName = textures[0]

        // A recreated GL context runs this again, so the earlier pair is kept for release once
        // the player has switched to the new surface.
        val oldTexture = if (::previewTexture.isInitialized) previewTexture else null
        // These are captured before being replaced, so they can be released after the player has
        // moved to the new pair.
        val oldSurface = if (::previewSurface.isInitialized) previewSurface else null
        previewTexture = SurfaceTexture(texName)
        // The listener is attached before the Surface exists, so the first decoded frame is not
        // missed.
        previewTexture.setOnFrameAvailableListener(this)

        GLES20.glBindTexture(targetTexture, texName)
        EglxUtils.setupSampler(targetTexture)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

        previewSurface = Surface(previewTexture)
        exoPlayer?.let { player ->
            Handler(player.applicationLooper).post {
                player.setVideoSurface(previewSurface)
                oldSurface?.release()
                oldTexture?.release()
            }
        } ?: run {
            // Without a player nothing can still write to the old pair, so it is released at once.
            oldSurface?.release()
            oldTexture?.release()
        }

        // The eye sits at z=5 looking at the origin with y up. Geometry at z=0 therefore lies on
        // the near plane (5) of the frustum built in onSurfaceChanged.
        Matrix.setLookAtM(
            vMatrix,
            0,
            0f,
            0f,
            5f,
            0f,
            0f,
            0f,
            0f,
            1f,
            0f
        )

        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, textures, 0)
    }

    override fun onSurfaceChanged(
        gl: GL10?,
        width: Int,
        height: Int
    ) {
        Log.v(LOG_TAG, "onSurfaceChanged: $width x $height")
        if (!isVideoSizeReady) {
            return
        }

        // The inference buffer stays 256×256 whatever the surface size, while the other two
        // buffers follow the surface.
        inferenceFbo.setup(MODEJL_Y_SIZE, MODEJL_Y_SIZE)
        dynamicFbo.setup(width, height)
        previewFbo.setup(width, height)

        // Setup projection matrix
        val ratio = width.toFloat() / height.toFloat()
        this.aspectRatio = ratio
        Matrix.frustumM(
            /* m = */ projMatrix,
            /* offset = */ 0,
            /* left = */ -ratio,
            /* right = */ ratio,
            /* bottom = */ -1f,
            /* top = */ 1f,
            /* near = */ 5f,
            /* far = */ 7f
        )
        // Since the model matrix is identity, mvpMatrix works out to projection × view.
        Matrix.setIdentityM(mMatrix, 0)

        // Set the GL viewport
        GLES20.glViewport(0, 0, width, height)

        isSurfaceReady = true
    }

    override fun onDrawFrame(gl: GL10?) = if (!isSurfaceReady) {
        Log.w(LOG_TAG, "onDrawFrame: surface not ready skip draw")
        Unit
    } else {
        // Clear the draw surface
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        synchronized(this) {
            // updateTexImage has to run on this GL thread. Clearing the flag under the lock means
            // a frame that arrives afterwards sets it again for the next draw.
            if (updateSurface) {
                updateSurface = false
                previewTexture.updateTexImage()
                previewTexture.getTransformMatrix(stMatrix)
            }
        }
        Matrix.multiplyMM(mvMatrix, 0, vMatrix, 0, mMatrix, 0)
        Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, mvMatrix, 0)
        onDrawDynamic()
    }

    private fun onDrawDynamic() {
        // Render the SurfaceTexture to the FrameBuffer
        inferenceFbo.enable()
        GLES20.glViewport(0, 0, inferenceFbo.width, inferenceFbo.height)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // glReadPixels in readInputFrame reads whichever framebuffer is bound. So it must run
        // right after this pass, while inferenceFbo is still bound.
        externalShader.draw(texName, mvpMatrix, stMatrix, aspectRatio)
        readInputFrame()

        dynamicFbo.enable()
        GLES20.glViewport(0, 0, dynamicFbo.width, dynamicFbo.height)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        externalShader.draw(texName, mvpMatrix, stMatrix, aspectRatio)

        // No viewport change is needed here: previewFbo and the window share the size of
        // dynamicFbo.
        previewFbo.enable()
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // Samples the unprocessed full-size frame, using whatever parameters setDynamicParams last
        // supplied.
        dynamicShader.draw(dynamicFbo.texName)

        // Render to the main frame buffer
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        previewShader.draw(previewFbo.texName)

        Log.d(LOG_TAG, "onDrawDynamic: ")
    }

    private fun readInputFrame() {
        if (isInferenceBusy.get().not()) {
            isInferenceBusy.set(true)
            // The buffer is rewound before the write and again before the hand-off, so both the GL
            // call and the listener start at position 0.
            inferencePixels.rewind()
            GLES30.glReadPixels(
                0,
                0,
                inferenceFbo.width,
                inferenceFbo.height,
                GLES30.GL_RGBA,
                GLES30.GL_UNSIGNED_BYTE,
                inferencePixels
            )
            inferencePixels.rewind()
            // The listener receives the shared buffer itself. It is not overwritten until
            // setDynamicParams clears the busy flag.
            dynamicListener.onInference(inferencePixels)
        }
    }

    @Synchronized
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        Log.d(LOG_TAG, "onFrameAvailable: ")
        updateSurface = true
        playerView.requestRender()
    }

    fun setDynamicParams(outputs: DynamicOutputs?) {
        Log.d(LOG_TAG, "setDynamicParams: ${outputs != null}")
        // A null result keeps the previous shader parameters. The busy flag is still cleared, so
        // the next frame is read back.
        outputs?.let {
            dynamicShader.setDynamicParams(it)
        }
        isInferenceBusy.set(false)
    }

    fun release() {
        externalShader.release()
        dynamicShader.release()
        previewShader.release()
        inferenceFbo.release()
        dynamicFbo.release()
        previewFbo.release()
        // The initialization checks cover a release with no prior onSurfaceCreated call, when
        // these lateinit fields were never set.
        if (::previewTexture.isInitialized) {
            previewTexture.release()
        }
        if (::previewSurface.isInitialized) {
            previewSurface.release()
        }
    }
}
