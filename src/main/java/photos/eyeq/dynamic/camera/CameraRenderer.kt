/*
 * Runs the camera preview through a chain of OpenGL passes on the GL thread. onFrameAvailable only
 * raises a flag and requests a render. onDrawFrame then latches the new frame into an external
 * texture and draws it into a small framebuffer, whose pixels go to the dynamic listener for
 * inference, and into a full-size framebuffer. dynamicShader turns that into the preview texture,
 * which feeds both the video encoder and the screen. setDynamicParams returns inference results
 * and clears the busy flag, so only one readback is outstanding at a time. After onCameraReady,
 * the first frame is read back as a mockup bitmap, and the mockup is cleared once a frame
 * countdown ends.
 */
package photos.eyeq.dynamic.camera

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import android.util.Size
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import photos.eyeq.dynamic.CameraInfoListener
import photos.eyeq.dynamic.CameraMockupListener
import photos.eyeq.dynamic.CameraSyncCallBack
import photos.eyeq.dynamic.DynamicListener
import photos.eyeq.dynamic.camera.record.encoder.VideoEncoder
import photos.eyeq.dynamic.eglx.EglxUtils
import photos.eyeq.dynamic.eglx.FrameBufferObject
import photos.eyeq.dynamic.eglx.GLES
import photos.eyeq.dynamic.eglx.shader.DynamicShaderVideo
import photos.eyeq.dynamic.eglx.shader.ExternalShader
import photos.eyeq.dynamic.eglx.shader.PreviewShader
import photos.eyeq.dynamic.ktx.BitmapX
import photos.eyeq.dynamic.ktx.aspectHeight
import photos.eyeq.dynamic.ktx.aspectWidth
import photos.eyeq.dynamic.ktx.capacity
import photos.eyeq.dynamic.ktx.invert
import photos.eyeq.dynamic.ktx.isValid
import photos.eyeq.dynamic.ktx.swap
import photos.eyeq.dynamic.model.DynamicOutputs

internal class CameraRenderer(
    private val cameraView: CameraPreview,
    private val cameraConfig: CameraConfig,
    private val syncCallBack: CameraSyncCallBack,
) : GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

  companion object {
    /**
     * Camera frames delivered through a SurfaceTexture can only be sampled from this external OES
     * target, not from GL_TEXTURE_2D.
     */
    const val targetTexture = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
  }

  /**
   * Created in onSurfaceCreated, so any earlier use throws UninitializedPropertyAccessException.
   */
  private lateinit var previewTexture: SurfaceTexture

  private var rotationDegree = 0.0F
  private val mvpMatrix = FloatArray(16)
  private val projMatrix = FloatArray(16)
  /**
   * Model matrix: rotateM here has no effect because rotationDegree stays 0. Each onCameraReady
   * post-multiplies a scale onto it, so repeated calls compound.
   */
  private val mMatrix = FloatArray(16)
  private val vMatrix = FloatArray(16)
  private val mvMatrix = FloatArray(16)
  /**
   * Texture transform of the latched camera frame. It stays identity until the first
   * updateTexImage in onDrawFrame.
   */
  private val stMatrix = FloatArray(16)

  private var texName = -1
  /**
   * Set to the camera size's aspectWidth in onCameraReady and passed to every externalShader draw.
   */
  private var ratioAdjust = 1F
  private var scaleAdjust = 1F

  /**
   * smallFbo is fixed at 256x256 for inference, dynamicFbo and previewFbo follow the surface size,
   * and the two capture framebuffers follow the camera size.
   */
  private val smallFbo = FrameBufferObject()
  private val dynamicFbo = FrameBufferObject()
  private val previewFbo = FrameBufferObject()
  private val captureFilterFbo = FrameBufferObject()
  private val captureFrameFbo = FrameBufferObject()

  private val externalShader = ExternalShader()
  private val previewShader = PreviewShader()
  private val dynamicShader = DynamicShaderVideo()

  /**
   * Set by onFrameAvailable and consumed by onDrawFrame, so updateTexImage runs only on the GL
   * thread and once per delivered frame.
   */
  private val updateTexture = AtomicBoolean(false)
  /**
   * glReadPixels of smallFbo writes 256*256*4 bytes into this reused buffer, so its capacity has
   * to hold that much.
   */
  private val inferencePixels by lazy { EglxUtils.createPixelBuffer() }
  /**
   * Set when pixels are handed to the listener and cleared in setDynamicParams. While it is set,
   * frames skip the readback.
   */
  private var isInferenceBusy = AtomicBoolean(false)
  private val isCapturing = AtomicBoolean(false)

  private lateinit var surfaceSize: Size
  private var capturePixels: ByteBuffer? = null
  private var framePixels: ByteBuffer? = null
  private var videoEncoder: VideoEncoder? = null
  private var infoListener: CameraInfoListener? = null
  private var dynamicListener: DynamicListener? = null
  private var mockupListener: CameraMockupListener? = null
  /**
   * Set by onCameraReady so that the next onDrawFrame produces the mockup bitmap instead of a
   * normal frame.
   */
  private var mockFirstFrame = false
  private var pauseFrames = 0

  /**
   * (32 * 4) / 8 = 16 bytes, which holds the four viewport ints x, y, width and height.
   * glGetIntegerv needs a direct buffer in native order.
   */
  private val viewPortBuffer = ByteBuffer.allocateDirect((Int.SIZE_BITS * 4) / Byte.SIZE_BITS)
      .order(ByteOrder.nativeOrder())
      .asIntBuffer()

  private var rendererManager: CameraRendererManager

  init {
    rendererManager = CameraRendererManager(cameraView.context, cameraConfig)
    Matrix.setIdentityM(stMatrix, 0)
    Matrix.setIdentityM(mMatrix, 0)
    Matrix.rotateM(mMatrix, 0, -rotationDegree, 0F, 0F, 1F)
    setupRenderer()
  }

  /**
   * clear() forces the lazy inferencePixels buffer to be created now. Manager size updates are
   * routed to setFixedSize, which resizes the surface holder.
   */
  private fun setupRenderer() {
    inferencePixels.clear()
    rendererManager.setListener(object : CameraRendererManager.Listener {
      override fun onFpsAvailable(fps: Float) {
        infoListener?.onFpsAvailable(fps)
      }
      override fun onUpdateSize(size: Size) = setFixedSize(size)
      override fun onAutoSizeFound(fps: Int, size: Size) {
        infoListener?.onAutoSize(fps, size)
      }
    })
  }

  /**
   * Queued on the GL thread because it resizes framebuffers and the SurfaceTexture. It reads
   * surfaceSize, so onSurfaceChanged must already have run.
   */
  fun onCameraReady() {
    cameraView.queueEvent {
      Log.println(
          Log.ASSERT,
          "CameraRenderer",
          "onCameraReady: "
      )
      val cameraSize = cameraConfig.cameraSize
      val surfaceSize = this.surfaceSize
      val scale = if (surfaceSize.aspectHeight > cameraSize.aspectHeight) 1.0F else 1.0F
      val oldScale = this.scaleAdjust
      Matrix.scaleM(mMatrix, 0, scale * oldScale, scale * oldScale, 1F)
      // Makes the camera deliver frames at cameraSize, which matches the capture framebuffers set
      // up below.
      previewTexture.setDefaultBufferSize(cameraSize.width, cameraSize.height)
      ratioAdjust = cameraSize.aspectWidth
      captureFilterFbo.setup(cameraSize)
      captureFrameFbo.setup(cameraSize)
      mockFirstFrame = true
      rendererManager.init()
    }
  }

  /**
   * Swaps the dimensions, e.g. 1080x1920 becomes 1920x1080. It runs on the GL thread because
   * setFixedSize queries the GL viewport.
   */
  fun onOrientationChange() {
    cameraView.queueEvent { setFixedSize(surfaceSize.swap()) }
  }

  fun setInfoListener(listener: CameraInfoListener) {
    this.infoListener = listener
  }

  internal fun setDynamicListener(listener: DynamicListener) {
    this.dynamicListener = listener
  }

  fun setMockupListener(listener: CameraMockupListener) {
    this.mockupListener = listener
  }

  fun setLayoutSize(width: Int, height: Int) {
    val size = Size(width, height)
    rendererManager.setLayoutSize(size)
    infoListener?.onDefaultSize(size)
  }

  fun setManualSize(size: Size) = rendererManager.setManualSize(size)

  fun setAutoSize(isAuto: Boolean, minFPS: Int) =
      rendererManager.setAutoSize(isAuto, minFPS)

  /**
   * Runs on the GL thread so eglGetCurrentContext returns this renderer's context, which lets the
   * encoder share previewFbo's texture. A null encoder stops recording draws.
   */
  internal fun setVideoEncoder(encoder: VideoEncoder?) {
    cameraView.queueEvent {
      Log.println(Log.ASSERT, "CameraRenderer", "setVideoEncoder")
      encoder?.setEglContext(EGL14.eglGetCurrentContext())
      videoEncoder = encoder
    }
  }

  override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
    Log.d(
        "CameraRenderer",
        "onSurfaceCreated: "
    )
    GLES30.glClearColor(0.0F, 0.0F, 0.0F, 1.0F)
    externalShader.setup()
    previewShader.setup()
    dynamicShader.setup()
    /* texture setup */
    texName = IntArray(1).apply { GLES30.glGenTextures(1, this, 0) }[0]
    previewTexture = SurfaceTexture(texName)
    previewTexture.setOnFrameAvailableListener(this)
    GLES30.glBindTexture(targetTexture, texName)
    EglxUtils.setupSampler(targetTexture)
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)

    // The eye sits at z=5 looking at the origin, and the frustum near plane is 5. The z=0 quad
    // therefore lies on the near plane, spanning ±ratio horizontally and ±1 vertically.
    Matrix.setLookAtM(vMatrix, 0, 0.0F, 0.0F, 5.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F)
  }

  /**
   * Synchronized with onDrawFrame so framebuffers are not resized mid-frame.
   */
  @Synchronized
  override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
    Log.d(
        "CameraRenderer",
        "onSurfaceChanged: $width x $height"
    )
    surfaceSize = Size(width, height)

    smallFbo.setup(Size(256, 256))
    dynamicFbo.setup(surfaceSize)
    previewFbo.setup(surfaceSize)

    val ratio = surfaceSize.aspectWidth
    Matrix.frustumM(projMatrix, 0, -ratio, ratio, -1.0f, 1.0f, 5.0f, 7.0f)
    GLES.glViewport(surfaceSize)

    infoListener?.onCurrentSize(surfaceSize)
    // Hands the SurfaceTexture to the camera side only after the framebuffers and projection for
    // this size exist.
    syncCallBack.onSurfaceReady(previewTexture)

    if (!cameraConfig.isInitialized) return
    val curSize = surfaceSize
    val camSize = cameraConfig.cameraSize
    val ratioLog = String.format("%.2f", ratio)
    val scaleLog = String.format("%.2f", scaleAdjust)
    val ratioAdjustLog = String.format("%.2f", ratioAdjust)
    val str =
        "aspect:${cameraConfig.aspectRatio} surface:$curSize camera:$camSize ratio:$ratioLog scale:$scaleLog ratioAdjust:$ratioAdjustLog"
    // 16:9 configurations log at verbose level, 4:3 at info, and other ratios are not logged.
    when (cameraConfig.aspectRatio) {
      AspectRatio.ASP_16x9 -> Log.v("CameraRenderer", "onSurfaceChanged: $str")
      AspectRatio.ASP_4x3 -> Log.i("CameraRenderer", "onSurfaceChanged: $str")
      else -> Unit
    }
  }

  /**
   * The order matters. The frame is latched first, a pending mockup replaces the normal draw, and
   * an active capture skips drawing entirely. The countdown runs only while the camera is
   * configured and not auto-sizing. For example, pauseFrames=4 clears the mockup on the fourth
   * such frame.
   */
  override fun onDrawFrame(gl: GL10?) {
    synchronized(this) {
      if (updateTexture.get()) {
        previewTexture.updateTexImage()
        previewTexture.getTransformMatrix(stMatrix)
        updateTexture.set(false)
      }
      if (mockFirstFrame) {
        mockFirstFrame = false
        // The MVP is computed here because mockFrame uses mvpMatrix and onDrawDynamic has not run
        // yet for this frame.
        Matrix.multiplyMM(mvMatrix, 0, vMatrix, 0, mMatrix, 0)
        Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, mvMatrix, 0)
        mockFrame()
        return
      }
      if (isCapturing.get()) return
      /* count down the paused frames, then drop the mockup once the camera is stable */
      if (pauseFrames > 0 && cameraConfig.isConfigured.get() && !rendererManager.isAutoSizing.get()) {
        pauseFrames--
        if (pauseFrames == 0) {
          mockupListener?.onClearMockup()
        }
      }

      onDrawDynamic()
      videoEncoder?.draw(previewFbo.texName)
      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
      // The clear color was last set to transparent black by onDrawDynamic, so the screen is
      // cleared to alpha 0.
      GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
      previewShader.draw(previewFbo.texName)

      rendererManager.step()
    }
  }

  /**
   * The small pass must be read before any other framebuffer is enabled, since readPixels reads
   * the bound one. The final pass keeps dynamicFbo's viewport, which matches previewFbo because
   * both use surfaceSize.
   */
  private fun onDrawDynamic() {
    GLES20.glClearColor(0f, 0f, 0f, 0f)
    GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
    Matrix.multiplyMM(mvMatrix, 0, vMatrix, 0, mMatrix, 0)
    Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, mvMatrix, 0)

    smallFbo.enable()
    GLES30.glViewport(0, 0, smallFbo.width, smallFbo.height)
    externalShader.draw(texName, mvpMatrix, stMatrix, ratioAdjust, true)
    readInputFrame()

    dynamicFbo.enable()
    GLES30.glViewport(0, 0, dynamicFbo.width, dynamicFbo.height)
    GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
    externalShader.draw(texName, mvpMatrix, stMatrix, ratioAdjust)

    previewFbo.enable()
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
    dynamicShader.draw(dynamicFbo.texName)
  }

  private fun onDrawPreview() {
    previewFbo.enable()
    GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
    GLES30.glViewport(0, 0, previewFbo.width, previewFbo.height)
    externalShader.draw(texName, mvpMatrix, stMatrix, ratioAdjust)
  }

  /**
   * Synchronized with onDrawFrame; the frame itself is latched on the GL thread.
   */
  @Synchronized
  override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
    updateTexture.set(true)
    cameraView.requestRender()
  }

  /**
   * The busy flag is released even when params are null, so a frame without results does not stall
   * later readbacks.
   */
  @Synchronized
  fun setDynamicParams(dynamicParams: DynamicOutputs?) {
    dynamicParams?.let { dynamicShader.setDynamicParams(it) }
    isInferenceBusy.set(false) /* release inference status */
  }

  private fun readInputFrameDebug() {
    val size = smallFbo.size
    readPixels(size, inferencePixels)
    dynamicListener?.onInferenceDebug(inferencePixels)
        ?.let(dynamicShader::setDynamicParams)
  }

  /**
   * The listener gets the shared buffer, which is overwritten by the next readback once
   * setDynamicParams clears the flag.
   */
  private fun readInputFrame() {
    /* don't waste time reading texture when data isn't be consumed */
    if (isInferenceBusy.get()) return
    /* enter inference status */
    isInferenceBusy.set(true)
    val size = smallFbo.size
    readPixels(size, inferencePixels)
    dynamicListener?.onInference(inferencePixels)
  }

  /**
   * Issues GL calls directly, so it needs the renderer's context current on the calling thread. It
   * reuses the mvpMatrix from the last draw and calls back on that same thread.
   */
  fun takePicture(callBack: (Bitmap) -> Unit) {
    isCapturing.set(true)
    val size = cameraConfig.cameraSize
    check(size.isValid)
    val pixels = capturePixels
    // The buffer is reallocated only when the camera size no longer matches its capacity.
    if (pixels == null || pixels.capacity() != size.capacity()) {
      capturePixels = EglxUtils.createPixelBuffer(size)
    }
    captureFilterFbo.enable()
    GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
    GLES30.glViewport(0, 0, captureFilterFbo.width, captureFilterFbo.height)
    externalShader.draw(texName, mvpMatrix, stMatrix, ratioAdjust)

    captureFrameFbo.enable()
    GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
    dynamicShader.draw(captureFilterFbo.texName)

    // Waits for both capture passes to finish before their pixels are read back.
    GLES30.glFinish()
    readPixels(size, capturePixels!!)
    val bitmap = BitmapX.create(size)
    bitmap.copyPixelsFromBuffer(capturePixels)
    // The result is invert applied with the camera's rotation degree.
    val newBitmap = bitmap.invert(cameraConfig.rotation.degree)
    isCapturing.set(false)
    callBack(newBitmap)
  }

  /* draw the current camera frame and hand it to the mockup listener */
  fun mockFrame() {
    // Four eligible frames must pass in onDrawFrame before onClearMockup fires.
    pauseFrames = 2 * 2
    previewFbo.enable()
    GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
    GLES30.glViewport(0, 0, previewFbo.width, previewFbo.height)
    externalShader.draw(texName, mvpMatrix, stMatrix, ratioAdjust, true)
    val pixels = framePixels
    if (pixels == null || pixels.capacity() != surfaceSize.capacity()) {
      framePixels = EglxUtils.createPixelBuffer(surfaceSize)
    }
    readPixels(surfaceSize, framePixels!!)
    val newBitmap = BitmapX.create(surfaceSize)
    newBitmap.copyPixelsFromBuffer(framePixels)
    mockupListener?.onApplyMockup(newBitmap)
  }

  /**
   * Compares the current GL viewport with the requested size and skips when the viewport is
   * invalid or already equal. The holder resize is posted to the view's UI thread.
   */
  private fun setFixedSize(size: Size) {
    val viewPortSize = queryViewPortSize()
    Log.d(
        "CameraRenderer",
        "setFixedSize: size:$size viewPortSize:$viewPortSize"
    )
    if (!viewPortSize.isValid || viewPortSize == size) return
    cameraView.post { cameraView.holder.setFixedSize(size.width, size.height) }
  }

  /**
   * rewind makes the write start at offset 0. The read covers RGBA bytes from (0,0) of the bound
   * framebuffer, and clear resets the position so consumers read from the start.
   */
  private fun readPixels(size: Size, dst: ByteBuffer) {
    dst.rewind()
    GLES30.glReadPixels(0, 0, size.width, size.height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, dst)
    dst.clear()
  }

  private fun queryViewPortSize(): Size {
    GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewPortBuffer)
    // Indices 2 and 3 of GL_VIEWPORT are width and height.
    return Size(viewPortBuffer[2], viewPortBuffer[3])
  }

  /**
   * Deletes GL objects, so it must run with the renderer's context current.
   */
  fun release() {
    GLES30.glDeleteTextures(1, intArrayOf(texName), 0)
    externalShader.release()
    previewShader.release()
    dynamicShader.release()
    previewFbo.release()
    smallFbo.release()
    dynamicFbo.release()
    captureFilterFbo.release()
    captureFrameFbo.release()
  }
}
