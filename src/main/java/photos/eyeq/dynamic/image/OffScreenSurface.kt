package photos.eyeq.dynamic.image

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import photos.eyeq.dynamic.ImageResultListener
import photos.eyeq.dynamic.model.DynamicOutputs

/**
 * Draws one bitmap through ImageRenderer on an off-screen pbuffer, without a view. Its GLES 3
 * context is current on the thread that calls setBitmap, so every later call must come from there.
 */
internal class OffScreenSurface {

    private val renderer = ImageRenderer()
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    private val eglConfig: EGLConfig

    init {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(eglDisplay != EGL14.EGL_NO_DISPLAY) { "Get EGL display failed" }
        val version = IntArray(2)
        check(EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) { "EGL Initialize failed" }

        val configAttributes = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        check(EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0)) {
            "Unable to find RGBA8888 EGLConfig"
        }
        eglConfig = configs[0] ?: throw IllegalStateException("Unexpected null EGL config")

        val contextAttributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE)
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttributes, 0)
        check(eglContext != EGL14.EGL_NO_CONTEXT) { "EGL create context failed: ${EGL14.eglGetError()}" }
    }

    /**
     * Makes a pbuffer of the bitmap's size current and loads the bitmap as the texture.
     */
    fun setBitmap(bitmap: Bitmap) {
        val surfaceAttributes = intArrayOf(
            EGL14.EGL_WIDTH, bitmap.width,
            EGL14.EGL_HEIGHT, bitmap.height,
            EGL14.EGL_NONE
        )
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttributes, 0)
        check(EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            "EGL make current failed: ${EGL14.eglGetError()}"
        }
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, bitmap.width, bitmap.height)
        renderer.setImageBitmap(bitmap)
    }

    fun setDynamicParams(outputs: DynamicOutputs) {
        renderer.setDynamicParams(outputs)
    }

    fun requestRender() {
        renderer.onDrawFrame(null)
    }

    /**
     * The result is drawn at the image's size and read back top row first.
     */
    fun getResultBitmap(): Bitmap {
        var result: Bitmap? = null
        renderer.getResultBitmap(object : ImageResultListener {
            override fun onReady(bitmap: Bitmap) {
                result = bitmap
            }
        })
        return checkNotNull(result)
    }

    fun release() {
        renderer.release()
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface)
        }
        EGL14.eglDestroyContext(eglDisplay, eglContext)
        EGL14.eglTerminate(eglDisplay)
        eglSurface = EGL14.EGL_NO_SURFACE
        eglContext = EGL14.EGL_NO_CONTEXT
        eglDisplay = EGL14.EGL_NO_DISPLAY
    }
}
