/*
 * Hosts the camera preview on an OpenGL ES 3 surface that redraws only on request, with a renderer
 * and a camera manager sharing one CameraConfig. The sync callback links them: a ready surface
 * texture starts the camera on it, and camera and encoder readiness go to the renderer. Most
 * renderer calls are queued onto the GL thread, while surface resizing is posted to the UI thread.
 */
package photos.eyeq.dynamic.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.View
import photos.eyeq.dynamic.CameraInfoListener
import photos.eyeq.dynamic.CameraListener
import photos.eyeq.dynamic.CameraMockupListener
import photos.eyeq.dynamic.CameraSyncCallBack
import photos.eyeq.dynamic.DynamicListener
import photos.eyeq.dynamic.camera.record.encoder.VideoEncoder
import photos.eyeq.dynamic.model.DynamicOutputs
import photos.eyeq.dynamic.model.ScreenRotation

class CameraPreview(context: Context, attrs: AttributeSet? = null) :
    GLSurfaceView(context, attrs),
    View.OnTouchListener {
    /**
     * Declared before the init block so it is already assigned when setRenderer first reads the
     * lazy renderer there.
     */
    private val syncCallBack: CameraSyncCallBack = object : CameraSyncCallBack {
        override fun onSurfaceReady(texture: SurfaceTexture) {
            cameraManager.startCamera(texture)
        }

        override fun onCameraReady() {
            renderer.onCameraReady()
        }

        override fun onEncoderReady(encoder: VideoEncoder?) {
            renderer.setVideoEncoder(encoder)
        }
    }

    private val cameraConfig by lazy { CameraConfig() }

    private val renderer by lazy { CameraRenderer(this, cameraConfig, syncCallBack) }

    private val cameraManager by lazy { CameraManagerX(cameraConfig, syncCallBack) }

    /**
     * Reading renderer here creates it at construction, and GLSurfaceView requires the context
     * version to be set before setRenderer.
     */
    init {
        setEGLContextClientVersion(3)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
        setOnTouchListener(this)
    }

    fun setCameraManager(manager: CameraManager) = cameraManager.setCameraManager(manager)

    fun setFps(fps: Int) {
        cameraConfig.minFps = fps
    }

    /**
     * Writes the new facing into the shared config before asking the camera manager to switch
     * lenses.
     */
    fun setLensFacing(facing: LensFacing) {
        cameraConfig.lensFacing = facing
        cameraManager.switchLens()
    }

    fun stopRecord() {
        cameraManager.stopRecord()
    }

    fun startRecord(context: Context?, outputFile: String) {
        cameraManager.startRecord(context, outputFile)
    }

    /**
     * Uptime in milliseconds before which taps are ignored; zero lets the first tap through.
     */
    private var nextTouchTime = 0L

    /**
     * Only ACTION_DOWN counts, at most one focus request per 1500 ms and only when the config
     * reports focus support: a tap sent at uptime 10000 blocks taps until 11500. The timer
     * advances only when a request is sent, and false is returned so the event is never consumed.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (event != null && event.actionMasked == MotionEvent.ACTION_DOWN) {
            val now = SystemClock.uptimeMillis()
            if (now >= nextTouchTime) {
                if (view != null && cameraConfig.isSupportsFocus) {
                    nextTouchTime = now + 1500
                    cameraManager.onTouch(event, Size(view.width, view.height))
                }
            }
        }
        return false
    }

    fun setDynamicListener(listener: DynamicListener) {
        queueEvent {
            renderer.setDynamicListener(listener)
        }
    }

    fun setCameraListener(listener: CameraListener) {
        cameraManager.setCameraListener(listener)
    }

    fun setDynamicParams(outputs: DynamicOutputs?) {
        queueEvent {
            renderer.setDynamicParams(outputs)
        }
    }

    fun takePicture(callBack: (Bitmap) -> Unit) {
        queueEvent {
            renderer.takePicture(callBack)
        }
    }

    fun setAutoSize(isAuto: Boolean, minFPS: Int) {
        queueEvent { renderer.setAutoSize(isAuto, minFPS) }
    }

    /**
     * Posted to the UI thread because it resizes the surface holder's buffers rather than renderer
     * state.
     */
    fun setManualSize(size: Size) {
        post {
            holder.setFixedSize(size.width, size.height)
        }
    }

    fun switchAspectRatio() {
        cameraConfig.isConfigured.set(false)
        queueEvent {
            renderer.mockFrame()
        }
    }

    fun setInfoListener(listener: CameraInfoListener) {
        renderer.setInfoListener(listener)
    }

    fun setRotation(rotation: ScreenRotation) {
        if (!cameraConfig.isInitialized) return
        cameraConfig.setScreenRotation(rotation)
    }

    fun setMockupListener(listener: CameraMockupListener) {
        renderer.setMockupListener(listener)
    }

    /**
     * Runs only when the bounds changed outside the layout editor; the camera is reconfigured only
     * when setAspectRatio returns true.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed && !isInEditMode) {
            val width: Int = right - left
            val height: Int = bottom - top
            val aspectSet = cameraConfig.setAspectRatio(width, height)
            renderer.setLayoutSize(width, height)
            if (aspectSet) {
                cameraManager.switchAspectRatio()
            }
        }
    }

    /**
     * Camera side first, then renderer, then onPause stops the GL thread.
     */
    fun release() {
        Log.d("CameraPreview", "release: ")
        cameraManager.release()
        renderer.release()
        onPause()
    }
}
