/*
 * Draws each camera frame from a SurfaceTexture three times with OpenGL. It goes first into a
 * fixed 256x256 offscreen buffer whose pixels are read back and handed to the listener for
 * inference. It then goes into a surface-sized buffer, which the dynamic shader draws into the
 * preview buffer, and the preview buffer is drawn to the screen. onFrameAvailable only raises a
 * flag and requests a render, and onDrawFrame latches the new image on the GL thread under the
 * same lock. Readback is gated by isInferenceBusy, which is set when pixels are sent and cleared
 * only by setDynamicParams, so a new readback waits until results come back. onSurfaceCreated must
 * run before onCameraReady, since it creates previewTexture.
 */
package photos.eyeq.dynamic.camera

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import android.util.Size
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import photos.eyeq.dynamic.CameraSyncCallBack
import photos.eyeq.dynamic.DynamicListener
import photos.eyeq.dynamic.eglx.EglxUtils
import photos.eyeq.dynamic.eglx.FrameBufferObject
import photos.eyeq.dynamic.eglx.GLES
import photos.eyeq.dynamic.eglx.shader.DynamicShaderVideo
import photos.eyeq.dynamic.eglx.shader.ExternalShader
import photos.eyeq.dynamic.eglx.shader.PreviewShader
import photos.eyeq.dynamic.ktx.aspectHeight
import photos.eyeq.dynamic.ktx.aspectWidth
import photos.eyeq.dynamic.model.DynamicOutputs

internal class PixelRenderer(
    private val glView: GLSurfaceView,
    private val cameraConfig: CameraConfig,
    private val syncCallBack: CameraSyncCallBack
) : GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Each frame mvpMatrix becomes projMatrix times vMatrix times mMatrix; stMatrix holds the
     * SurfaceTexture's texture transform.
     */
    private val mvpMatrix = FloatArray(16)
    private val projMatrix = FloatArray(16)
    private val mMatrix = FloatArray(16)
    private val vMatrix = FloatArray(16)
    private val mvMatrix = FloatArray(16)
    private val stMatrix = FloatArray(16)

    private val inferenceFrame = FrameBufferObject()
    private val previewFrame = FrameBufferObject()
    private val dynamicFrame = FrameBufferObject()

    private val cameraShader = ExternalShader()
    private val previewShader = PreviewShader()
    private var dynamicShader = DynamicShaderVideo()

    /**
     * With angle 0 the rotation in init is the identity, so only onCameraReady's scaling changes
     * mMatrix.
     */
    private var angle = 0.0f

    private var texName = -1
    private var aspectRatio = 1f

    private var dynamicListener: DynamicListener? = null

    private lateinit var previewTexture: SurfaceTexture
    private lateinit var surfaceSize: Size

    private val updateTexture = AtomicBoolean(false)
    /**
     * glReadPixels writes width x height x 4 bytes here, so the buffer must hold the inference
     * frame in RGBA.
     */
    private val inferencePixels: ByteBuffer by lazy { EglxUtils.createPixelBuffer() }
    private var isInferenceBusy = AtomicBoolean(false)

    init {
        Matrix.setIdentityM(stMatrix, 0)
        Matrix.setIdentityM(mMatrix, 0)
        Matrix.rotateM(mMatrix, 0, -angle, 0f, 0f, 1f)
    }

    internal fun setDynamicListener(listener: DynamicListener) {
        dynamicListener = listener
    }

    internal fun setLayoutSize(width: Int, height: Int) {
        surfaceSize = Size(width, height)
    }

    fun onCameraReady() {
        val cameraSize = cameraConfig.cameraSize
        val surfaceAspect = surfaceSize.aspectHeight
        val cameraAspect = cameraSize.aspectHeight
        // Example: cameraAspect 1.5 and surfaceAspect 2.0 give scaleAdjust 0.75 on x and y. scaleM
        // works in place, so each call multiplies onto the earlier scale.
        val scaleAdjust = if (surfaceAspect == cameraAspect) 1f else cameraAspect / surfaceAspect
        Matrix.scaleM(mMatrix, 0, 1f * scaleAdjust, 1f * scaleAdjust, 1f)
        // previewTexture and surfaceSize are lateinit, so reading them before they are set throws
        // UninitializedPropertyAccessException.
        previewTexture.setDefaultBufferSize(cameraSize.width, cameraSize.height)
        aspectRatio = cameraSize.aspectWidth
        Log.d("PixelRenderer", "onCameraReady: surfaceAspect:$surfaceAspect cameraAspect:$cameraAspect")
        Log.d("PixelRenderer", "onCameraReady: scaleAdjust:$scaleAdjust aspectRatio:$aspectRatio")
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        Log.d("PixelRenderer", "onSurfaceCreated: ")

        cameraShader.setup()
        dynamicShader.setup()
        previewShader.setup()

        GLES.glClearColor()

        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        texName = textures[0]
        // The camera writes frames into this texture name, which is set up on the external OES
        // target.
        previewTexture = SurfaceTexture(texName)
        previewTexture.setOnFrameAvailableListener(this)

        EglxUtils.setupTexture(targetTexture, texName)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

        // The eye sits at z=5 looking at the origin, and the frustum's near plane at 5 puts the
        // z=0 quad exactly on it.
        Matrix.setLookAtM(vMatrix, 0, 0.0f, 0.0f, 5.0f, 0f, 0f, 0f, 0f, 1.0f, 0.0f)

        inferencePixels.clear()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        Log.d("PixelRenderer", "onSurfaceChanged: $width x $height")
        surfaceSize = Size(width, height)
        // The inference buffer stays 256x256 whatever the surface size; the other two buffers
        // follow the surface.
        inferenceFrame.setup(256, 256)
        dynamicFrame.setup(surfaceSize)
        previewFrame.setup(surfaceSize)
        val ratio = surfaceSize.aspectWidth
        Matrix.frustumM(projMatrix, 0, -ratio, ratio, -1f, 1f, 5f, 7f)
        GLES.glViewport(surfaceSize)
        // The camera gets the texture only after the framebuffers and projection exist.
        syncCallBack.onSurfaceReady(previewTexture)
    }

    override fun onDrawFrame(gl: GL10?) {

        previewFrame.enable()

        // This shares the lock with onFrameAvailable, so a flag set during the latch is not lost
        // between the check and the reset.
        synchronized(this) {
            if (updateTexture.get()) {
                previewTexture.updateTexImage()
                previewTexture.getTransformMatrix(stMatrix)
                updateTexture.set(false)
            }
        }

        Matrix.multiplyMM(mvMatrix, 0, vMatrix, 0, mMatrix, 0)
        Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, mvMatrix, 0)

        GLES.glViewport(inferenceFrame)
        inferenceFrame.enable()
        GLES.glClear()
        cameraShader.draw(texName, mvpMatrix, stMatrix, aspectRatio, true)

        // This reads from inferenceFrame while it is still the bound framebuffer.
        readInferenceFrame()

        GLES.glViewport(dynamicFrame)
        dynamicFrame.enable()
        GLES.glClear()
        cameraShader.draw(texName, mvpMatrix, stMatrix, aspectRatio)

        // The viewport is still dynamicFrame's, which matches the preview buffer's surface size.
        previewFrame.enable()
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        dynamicShader.draw(dynamicFrame.texName)

        // Framebuffer 0 is the window surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        previewShader.draw(previewFrame.texName)
    }

    @Synchronized
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        updateTexture.set(true)
        glView.requestRender()
    }

    private fun readInferenceFrame() {
        // The listener always gets the same buffer, so it is not overwritten until
        // setDynamicParams releases it.
        if (!isInferenceBusy.get()) {
            isInferenceBusy.set(true)
            readPixels(inferenceFrame.size, inferencePixels)
            dynamicListener?.onInference(inferencePixels)
        }
    }

    private fun readPixels(size: Size, dst: ByteBuffer) {
        // rewind makes the read start at offset 0, and clear afterwards resets position and limit
        // for the consumer.
        dst.rewind()
        GLES30.glReadPixels(
            0,
            0,
            size.width,
            size.height,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            dst
        )
        dst.clear()
    }

    /**
     * Null outputs keep the current shader parameters but still release the busy flag, so the next
     * frame is read.
     */
    fun setDynamicParams(outputs: DynamicOutputs?) {
        outputs?.let {
            dynamicShader.setDynamicParams(outputs)
        }
        isInferenceBusy.set(false)
    }

    companion object {
        /**
         * Camera SurfaceTextures need the external OES texture target rather than GL_TEXTURE_2D.
         */
        const val targetTexture = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
    }
}
