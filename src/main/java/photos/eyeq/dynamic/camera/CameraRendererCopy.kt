/*
 * Renders a live camera preview through OpenGL ES and feeds each frame to a dynamic-effect
 * pipeline. Camera frames arrive on an external OES texture wrapped in a SurfaceTexture.
 * onFrameAvailable flags a new image, and onDrawFrame latches it under the same monitor. Each
 * frame is drawn at 256x256 and read back for inference, drawn again at surface size, passed
 * through the dynamic shader into previewFbo, then sent to the optional video encoder and to the
 * screen. onSurfaceCreated must run before onSurfaceChanged, which needs previewTexture.
 * onSurfaceChanged must run before onCameraReady, which reads surfaceSize. takePicture and
 * mockFrame reuse the same shaders at camera size and surface size.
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
import java.nio.IntBuffer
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
import photos.eyeq.dynamic.eglx.shader.DynamicShaderVideo
import photos.eyeq.dynamic.eglx.shader.ExternalShader
import photos.eyeq.dynamic.eglx.shader.PreviewShader
import photos.eyeq.dynamic.ktx.BitmapX
import photos.eyeq.dynamic.ktx.capacity
import photos.eyeq.dynamic.ktx.aspect
import photos.eyeq.dynamic.ktx.aspectHeight
import photos.eyeq.dynamic.ktx.aspectWidth
import photos.eyeq.dynamic.ktx.invert
import photos.eyeq.dynamic.ktx.isValid
import photos.eyeq.dynamic.ktx.swap
import photos.eyeq.dynamic.model.DynamicOutputs

internal class CameraRendererCopy(
    private val cameraView: CameraPreview,
    private val cameraConfig: CameraConfig,
    private val syncCallBack: CameraSyncCallBack,
) : GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    //实例变量类
    private lateinit var surfaceSize: Size   //当前GLSurfaceView的尺寸大小
    /**
     * Set in onSurfaceChanged from cameraSize.aspectWidth and passed to every externalShader.draw
     * call.
     */
    private var ratioAdjust = 1f //camera的校准因子
    /**
     * Declared before mMatrix so the initializer below reads 0f. The rotation is therefore the
     * identity until onSurfaceChanged rebuilds mMatrix.
     */
    private var rotationDegree = 0f

    private var infoListener: CameraInfoListener? = null //当前信息侦听器
    private var dynamicListener: DynamicListener? = null //Dynamic的侦听器
    private var mockupListener: CameraMockupListener? = null //MockUp的侦听器

    private var rendererManager: CameraRendererManager  //渲染管理器
    private lateinit var previewTexture: SurfaceTexture //预览的texture

    //矩阵变量
    private val mvpMatrix = FloatArray(16)  //透视矩阵
    private val projMatrix = FloatArray(16)
    private val mMatrix = FloatArray(16).apply { //世界矩阵
        Matrix.setIdentityM(this, 0)
        Matrix.rotateM(this, 0, -rotationDegree, 0f, 0f, 1f)
    }

    /**
     * Set once in onSurfaceCreated: the eye sits at z=5 looking at the origin with +Y up.
     */
    private val vMatrix = FloatArray(16)  //视角矩阵
    private val mvMatrix = FloatArray(16)
    /**
     * Overwritten by the SurfaceTexture transform each time a new camera image is latched in
     * onDrawFrame.
     */
    private val stMatrix = FloatArray(16).apply { //纹理矩阵
        Matrix.setIdentityM(this, 0)
    }

    //Frame Buffer
    private val smallFbo = FrameBufferObject()          //给出到AI处理的FBO
    private val dynamicFbo = FrameBufferObject()        //用于动态处理的FBO

    private val previewFbo = FrameBufferObject()        //用于预览的FBO
    private val captureFilterFbo = FrameBufferObject()  //只做相机呈现的FBO
    private val captureFrameFbo = FrameBufferObject()   //拍照的输出FBO

    //render
    private val externalShader = ExternalShader()       //输出到LCD上的shader
    private val previewShader = PreviewShader()         //输出动画滤镜的shader
    private val dynamicShader = DynamicShaderVideo()    //动画处理使用的shader

    //data buffers
    private val inferencePixels by lazy { EglxUtils.createPixelBuffer() }
    /**
     * Reallocated only when its capacity no longer matches the camera size, so repeated captures
     * at one size reuse the buffer.
     */
    private var capturePixels: ByteBuffer? = null
    /**
     * Same reuse rule as capturePixels, but sized to surfaceSize for mockFrame.
     */
    private var framePixels: ByteBuffer? = null

    //devices
    private var videoEncoder: VideoEncoder? = null

    companion object {
        //相机预览使用的外部纹理目标
        const val targetTexture = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
    }
    init {
        val context = cameraView.context
        rendererManager = CameraRendererManager(context, cameraConfig)
        // Only registers the manager callbacks; no GL work happens here because no context exists
        // yet.
        setupRenderer()
    }
    private fun setupRenderer() {
        inferencePixels.clear()
        rendererManager.setListener(object : CameraRendererManager.Listener {
            override fun onFpsAvailable(fps: Float) {
                infoListener?.onFpsAvailable(fps)
            }

            override fun onUpdateSize(size: Size) {
                // Runs on whichever thread the manager calls from. setFixedSize posts the actual
                // holder change to the view.
                setFixedSize(size)
            }

            override fun onAutoSizeFound(fps: Int, size: Size) {
                infoListener?.onAutoSize(fps, size)
            }
        })
    }

    //<editor-fold defaultstate="collapsed" desc="Camera回调">
    private val updateTexture = AtomicBoolean(false)
    private var mockFirstFrame = false

    fun onCameraReady() {
        // Queued onto the GL thread because it re-runs onSurfaceChanged and sets up framebuffers.
        // surfaceSize must already be set, or the lateinit read throws.
        cameraView.queueEvent {
            Log.println(Log.ASSERT, "CameraRenderer", "onCameraReady: ")
            onSurfaceChanged(null, surfaceSize.width, surfaceSize.height)
            // The next onDrawFrame then takes the mockFrame path instead of the normal pipeline.
            mockFirstFrame = true
            rendererManager.init()
        }
    }

    fun onOrientationChange() {
        cameraView.queueEvent {
            // Requests a holder size with width and height exchanged, such as 1080x1920 becoming
            // 1920x1080.
            setFixedSize(surfaceSize.swap())
        }
    }

    //设置相机信息的侦听器
    fun setInfoListener(listener: CameraInfoListener) {
        this.infoListener = listener
    }
    //设置动态侦听器
    internal fun setDynamicListener(listener: DynamicListener) {
        this.dynamicListener = listener
    }

    //设置相机界面侦听器
    fun setMockupListener(listener: CameraMockupListener) {
        this.mockupListener = listener
    }

    //设置相机预览尺寸
    fun setLayoutSize(width: Int, height: Int) {
        val sizeNew = Size(width, height)
        rendererManager.setLayoutSize(sizeNew)
        // The listener is told the same size that was passed to the manager.
        infoListener?.onDefaultSize(sizeNew)
    }

    fun setManualSize(size: Size) {
        rendererManager.setManualSize(size)
    }

    fun setAutoSize(isAuto: Boolean, minFPS: Int) {
        rendererManager.setAutoSize(isAuto, minFPS)
    }

    internal fun setVideoEncoder(encoder: VideoEncoder?) {
        cameraView.queueEvent {
            Log.println(Log.ASSERT, "CameraRenderer", "setVideoEncoder")
            // Runs on the GL thread, so eglGetCurrentContext returns this renderer's context. The
            // encoder receives it before onDrawFrame first draws into it.
            encoder?.setEglContext(EGL14.eglGetCurrentContext())
            videoEncoder = encoder
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="OpenGL渲染回调">
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        Log.d("CameraRenderer", "onSurfaceCreated: ")
        // Black clear color used for the on-screen pass. onDrawDynamic later switches it to
        // transparent black.
        GLES30.glClearColor(0f, 0f, 0f, 1f)

        externalShader.setup()
        previewShader.setup()
        dynamicShader.setup()

        //setup cameraTexture
        val texNames = IntArray(1)
        GLES30.glGenTextures(1, texNames, 0)
        texName = texNames[0]

        // The SurfaceTexture owns the generated texture name; previewFbo and the shaders sample
        // the camera through texName.
        previewTexture = SurfaceTexture(texName)
        previewTexture.setOnFrameAvailableListener(this)
        GLES30.glBindTexture(targetTexture, texName)
        EglxUtils.setupSampler(targetTexture)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)

        //position camera to see
        Matrix.setLookAtM(vMatrix, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f)
    }

    @Synchronized
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        Log.d("CameraRenderer", "onSurfaceChanged: ${width} x ${height}")
        surfaceSize = Size(width, height)

        // Called before the early returns below, so the listener gets the texture on every surface
        // change, even when setup is skipped.
        syncCallBack.onSurfaceReady(previewTexture)

        if (!cameraConfig.isInitialized) return
        // Framebuffers and matrices are rebuilt only once the surface aspect matches the
        // configured camera aspect. Until then the previous setup stays in place.
        if (cameraConfig.aspectRatio != surfaceSize.aspect) return

        val vps = queryViewPortSize()
        val cameraSize = cameraConfig.cameraSize

        ratioAdjust = cameraSize.aspectWidth
        val ratio = surfaceSize.aspectHeight
        val arCameraSize = cameraSize.aspectHeight
        // Example: if the camera aspectHeight is 1.5 and the surface's is 1.2, scale is 1.25 and
        // the quad is enlarged 25% on both axes.
        val scale = if (ratio == arCameraSize) 1f else arCameraSize / ratio
        val ratio2 = surfaceSize.aspectWidth
        // Resets the viewport only when the current one differs from the surface size.
        if (vps != surfaceSize) {
            GLES30.glViewport(0, 0, surfaceSize.width, surfaceSize.height)
            queryViewPortSize() // only instrument
        }

        //update projMatrix
        Matrix.frustumM(projMatrix, 0, -ratio2, ratio2, -1f, 1f, 5f, 7f)

        //acommodate camera size for SurfaceView
        Matrix.setIdentityM(mMatrix, 0)
        Matrix.rotateM(mMatrix, 0, -rotationDegree, 0f, 0f, 1f)
        // Applied after the rotation, so the scale acts on the unrotated quad.
        Matrix.scaleM(mMatrix, 0, 1f * scale, 1f * scale, 1f) //画面尺寸

        //init frame buffer
        setupFrameBuffers()

        val srcAR = String.format("%.2f", ratio2)
        val dstAR = String.format("%.2f", scale)
        val ra = String.format("%.2f", ratioAdjust)
        val info =
                "aspect:${cameraConfig.aspectRatio} surface:${surfaceSize} camera:${cameraSize} ratio:${srcAR} scale:${dstAR} ratioAdjust:${ra}"

        // Logs only for 16:9 (verbose) and 4:3 (debug); other aspects log nothing.
        when (cameraConfig.aspectRatio) {
            AspectRatio.ASP_16x9 -> Log.v("CameraRenderer", "onSurfaceChanged: ${info}")
            AspectRatio.ASP_4x3 -> Log.d("CameraRenderer", "onSurfaceChanged: ${info}")
            else -> {}
        }

        infoListener?.onCurrentSize(surfaceSize)
    }

    //用于输出目标Frame buffer setup and binding
    private fun setupFrameBuffers() {
        // Fixed 256x256 target whose readback is the inference input, independent of surface or
        // camera size.
        smallFbo.setup(Size(256, 256))
        dynamicFbo.setup(surfaceSize)

        previewFbo.setup(surfaceSize)
        // Both capture targets use the camera resolution, so takePicture output is camera size
        // rather than screen size.
        captureFilterFbo.setup(cameraConfig.cameraSize)
        captureFrameFbo.setup(cameraConfig.cameraSize)
    }

    override fun onDrawFrame(gl: GL10?) {
        // Shares the monitor with onFrameAvailable and onSurfaceChanged, so the flag and the
        // texture latch are not interleaved with a new frame notification.
        synchronized(this) {
            if (updateTexture.get()) {
                previewTexture.updateTexImage()
                previewTexture.getTransformMatrix(stMatrix)
                updateTexture.set(false)
            }
        }

        if (mockFirstFrame) {
            mockFirstFrame = false
            // The normal path computes mvpMatrix inside onDrawDynamic, which is skipped here, so
            // it is built before mockFrame uses it.
            Matrix.multiplyMM(mvMatrix, 0, vMatrix, 0, mMatrix, 0)
            Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, mvMatrix, 0)
            mockFrame()
            return
        }

        //抓拍照片，跳过本次处理
        if (isCapturing.get()) return
        //屏幕画Pause时,infernece和onGraphic处理Pause
        if (pauseFrames > 0 && cameraConfig.isConfigured.get() && !rendererManager.isAutoSizing.get()) {
            if (--pauseFrames == 0) mockupListener?.onClearMockup()
        }

        onDrawDynamic()

        // The encoder receives the processed previewFbo texture, so recordings include the dynamic
        // effect.
        videoEncoder?.draw(previewFbo.texName) //保存视频处理
        // Rebinds the window framebuffer. The viewport is still the surface size left by
        // onDrawDynamic.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        previewShader.draw(previewFbo.texName)
        rendererManager.step()
    }

    //执行动态处理（不做Capture调用）
    private fun onDrawDynamic() {
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        // Recomputed every frame so any change made to mMatrix or projMatrix in onSurfaceChanged
        // takes effect at once.
        Matrix.multiplyMM(mvMatrix, 0, vMatrix, 0, mMatrix, 0)
        Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, mvMatrix, 0)

        //output to smallerBuffer
        smallFbo.enable()    //输出到小尺寸纹理上供AI处理
        // Without this the viewport stays at surface size, and only a corner of the larger image
        // would land in the 256x256 target.
        GLES30.glViewport(0, 0, smallFbo.width, smallFbo.height)//RECALL这里要设置render输出的分辨率，不然只能渲染一块
        externalShader.draw(texName, mvpMatrix, stMatrix, ratioAdjust, true)
        // Must run while smallFbo is bound, because readPixels reads from the current framebuffer.
        readInputFrame()

        dynamicFbo.enable() //输出动画到目标纹理上进行显示
        GLES30.glViewport(0, 0, dynamicFbo.width, dynamicFbo.height)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)

        externalShader.draw(texName, mvpMatrix, stMatrix, ratioAdjust)

        previewFbo.enable()
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // No glViewport is set before this draw. The viewport left over from dynamicFbo matches
        // previewFbo because both are surfaceSize.
        dynamicShader.draw(dynamicFbo.texName)
    }

    //执行预览（不做AI/Dynamic调用）
    private fun onDrawPreview() {
        previewFbo.enable()
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        GLES30.glViewport(0, 0, previewFbo.width, previewFbo.height)
        externalShader.draw(texName, mvpMatrix, stMatrix, ratioAdjust)
    }

    @Synchronized
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        // Only raises the flag; updateTexImage must run on the GL thread, which happens in the
        // next onDrawFrame.
        updateTexture.set(true)
        cameraView.requestRender()
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Dynamic">
    private var isInferenceBusy = AtomicBoolean(false)

    //Dynamic的参数
    @Synchronized
    fun setDynamicParams(outputs: DynamicOutputs?) {
        outputs?.let { dynamicShader.setDynamicParams(it) }
        // Cleared even when outputs is null, which lets readInputFrame hand off the next frame.
        isInferenceBusy.set(false)
    }

    //debug
    private fun readInputFrameDebug() {
        readPixels(smallFbo.size, inferencePixels)
        // Unlike readInputFrame, runs without the busy gate and applies the returned parameters
        // synchronously.
        dynamicListener?.onInferenceDebug(inferencePixels)?.apply(dynamicShader::setDynamicParams)
    }

    //delegate to AI
    private fun readInputFrame() {
        // While an inference is outstanding, frames skip the readback. inferencePixels is
        // therefore not overwritten until setDynamicParams clears the flag.
        if (!isInferenceBusy.get()) {
            isInferenceBusy.set(true)
            readPixels(smallFbo.size, inferencePixels)
            dynamicListener?.onInference(inferencePixels)
        }
    }
    //</editor-fold>

    private val isCapturing = AtomicBoolean(false)
    //<editor-fold defaultstate="collapsed" desc="拍照">
    fun takePicture(callBack: (Bitmap) -> Unit) {
        val cameraSize = cameraConfig.cameraSize

        // Throws IllegalStateException if the camera size is not valid, before any GL state
        // changes.
        check(cameraSize.isValid)
        // Makes onDrawFrame return early while the capture renders.
        isCapturing.set(true)
        if (capturePixels?.capacity() != cameraSize.capacity()) {
            capturePixels = EglxUtils.createPixelBuffer(cameraSize)
        }

        //输出相机画面到ExternalShader
        captureFilterFbo.enable()
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        GLES30.glViewport(0, 0, captureFilterFbo.width, captureFilterFbo.height)
        externalShader.draw(texName, mvpMatrix, stMatrix, ratioAdjust)

        //输出动态处理后的画面
        captureFrameFbo.enable()
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        // Viewport is still the camera size set for captureFilterFbo; captureFrameFbo has the same
        // size.
        dynamicShader.draw(captureFilterFbo.texName)
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Save">
        GLES30.glFinish()
        readPixels(cameraSize, capturePixels!!)
        val bitmap = BitmapX.create(cameraSize)
        bitmap.copyPixelsFromBuffer(capturePixels!!)

        //按相机旋转角度调整
        val output = bitmap.invert(cameraConfig.rotation.degree)
        //</editor-fold>
        isCapturing.set(false)
        // Invoked on the calling thread after isCapturing is cleared.
        callBack(output)
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="MockUp">
    private var pauseFrames = 0 //跳过的帧
    //相机冻结
    fun mockFrame() {
        // Starts the countdown used in onDrawFrame to remove the frozen frame.
        pauseFrames = 4
        previewFbo.enable()
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        GLES30.glViewport(0, 0, previewFbo.width, previewFbo.height)
        externalShader.draw(texName, mvpMatrix, stMatrix, ratioAdjust, true)
        if (framePixels?.capacity() != surfaceSize.capacity()) {
            framePixels = EglxUtils.createPixelBuffer(surfaceSize)
        }
        readPixels(surfaceSize, framePixels!!)
        val bitmap = BitmapX.create(surfaceSize).also {
            it.copyPixelsFromBuffer(framePixels!!)
        }
        // Delivers a bitmap of the current camera frame at surface size for the listener to show
        // as a still image.
        mockupListener?.onApplyMockup(bitmap)
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="辅助接口">
    //设置GLSurfaceView的绘制显示大小
    private fun setFixedSize(size: Size) {
        val viewPortSize = queryViewPortSize()
        Log.d("CameraRenderer", "setFixedSize: size:${size} viewPortSize:${viewPortSize}")
        // Skips the change when the viewport is not valid or already has the requested size. The
        // post moves the holder change onto the view's UI thread.
        if (viewPortSize.isValid && viewPortSize != size) {
            cameraView.post {
                cameraView.holder.setFixedSize(size.width, size.height)
            }
        }
    }

    private fun readPixels(size: Size, dst: ByteBuffer) {
        // glReadPixels writes from the buffer's position, so rewinding makes the data start at
        // index 0.
        dst.rewind()
        GLES30.glReadPixels(
            0,
            0,
            size.width,
            size.height,
            GLES30.GL_RGBA,
            GLES30.GL_UNSIGNED_BYTE,
            dst
        )
        // Resets position to 0 and limit to capacity so consumers read the whole frame from the
        // start.
        dst.clear()
    }

    /**
     * 16 bytes hold the four ints of GL_VIEWPORT: x, y, width and height. Indices 2 and 3 below
     * are the size.
     */
    private val viewPortBuffer: IntBuffer =
        ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asIntBuffer()

    //查询当前glViewport的宽高
    private fun queryViewPortSize(): Size {
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewPortBuffer)
        val width = viewPortBuffer[2]
        val height = viewPortBuffer[3]
        return Size(width, height)
    }
    //</editor-fold>

    private var texName = -1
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
        // Guarded because onSurfaceCreated may never have run, leaving the lateinit unset.
        if (::previewTexture.isInitialized) previewTexture.release()
    }

}
