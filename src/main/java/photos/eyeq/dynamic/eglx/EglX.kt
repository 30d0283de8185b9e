/*
 * Sets up an OpenGL ES 2 context on the default EGL display, optionally sharing objects with a
 * given context and requesting a depth buffer or a recordable config. The constructor initializes
 * the display, picks the config and creates the context, then unbinds everything, so nothing is
 * current until a surface is made current. EglXSurface wraps a window surface and calls back into
 * createWindowSurface, querySurface, makeCurrent, swap and destroyWindowSurface. Most EGL failures
 * are only logged; context creation and config selection throw. release destroys the context and
 * terminates the display, after which isValid returns false.
 */
package photos.eyeq.dynamic.eglx

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.util.Log

class EglX(
    private val sharedContext: EGLContext?,
    private val withDepthBuffer: Boolean,
    private val isRecordable: Boolean,
) {

    companion object {
        private const val EGL_RECORDABLE_ANDROID: Int = 0x3142
    }

    var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
        private set

    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private lateinit var eglConfig: EGLConfig


    init {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            throw IllegalStateException("EGL already set up")
        }
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(eglDisplay != EGL14.EGL_NO_DISPLAY) { "Get EGL display failed" }
        val version = IntArray(2)
        // eglInitialize writes the major version into version[0] and the minor version into
        // version[1].
        check(EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) { "EGL Initialize failed" }
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            eglConfig = createEglConfig()
            eglContext = createEglContext()
        }
        val glContextVersion = IntArray(1)
        EGL14.eglQueryContext(
            eglDisplay,
            eglContext,
            EGL14.EGL_CONTEXT_CLIENT_VERSION,
            glContextVersion,
            0
        )
        Log.d("EglX", "init: EGLContext created, client version :" + glContextVersion[0])
        // Leaves no context bound, so the next makeCurrent with a real surface is what attaches
        // the context to a thread.
        makeDefault()
    }

    fun isValid(): Boolean {
        return eglDisplay != EGL14.EGL_NO_DISPLAY && eglContext != EGL14.EGL_NO_CONTEXT
    }

    /**
     * The returned surface is already current on the calling thread.
     */
    fun createInputEglXSurface(surface: Any?): EglXSurface {
        Log.d("EglX", "createFromSurface: ")
        return EglXSurface(this, surface).also { it.makeCurrent() }
    }

    /**
     * Returns EGL_NO_SURFACE on failure and does not check for errors itself; it depends on
     * eglConfig, which is set in init.
     */
    fun createWindowSurface(surface: Any?): EGLSurface {
        Log.d("EglWrapper", "createWindowSurface: nativeWindow $surface")
        val surfaceAttribs = intArrayOf(
            EGL14.EGL_NONE,
        )
        return EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, surfaceAttribs, 0)
    }

    fun destroyWindowSurface(surface: EGLSurface) {
        Log.d("EglX", "destroyWindowSurface: ")
        // The context is unbound before the surface is destroyed, so no surface is current at the
        // moment it goes away.
        if (surface !== EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(
                eglDisplay,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT
            )
            EGL14.eglDestroySurface(eglDisplay, surface)
            checkEglError("destroyWindowSurface")
        }
    }

    fun makeDefault() {
        Log.d("EglX", "makeDefault: ")
        if (!EGL14.eglMakeCurrent(
                eglDisplay,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT
            )
        ) {
            throw IllegalStateException("makeDefault failed: ${EGL14.eglGetError()}")
        }
    }

    /**
     * The result stays 0 if the query fails, because the array is not checked after the call.
     */
    fun querySurface(eglSurface: EGLSurface, what: Int): Int {
        val value = IntArray(1)
        EGL14.eglQuerySurface(eglDisplay, eglSurface, what, value, 0)
        return value[0]
    }

    fun makeCurrent(surface: EGLSurface) {
        check(eglDisplay != EGL14.EGL_NO_DISPLAY) { "eglDisplay not initialized" }
        // Reading the error here clears any pending EGL error, so only EGL_BAD_NATIVE_WINDOW is
        // reported from it.
        if (surface == EGL14.EGL_NO_SURFACE) {
            val error: Int = EGL14.eglGetError()
            if (error == EGL14.EGL_BAD_NATIVE_WINDOW) {
                Log.w("EglX", "makeCurrent: returned EGL_BAD_NATIVE_WINDOW")
            }
        }
        // A failed bind is only logged; execution continues without a current context.
        if (!EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext)) {
            checkEglError("makeCurrent")
        }
    }

    fun swap(surface: EGLSurface) {
        if (!EGL14.eglSwapBuffers(eglDisplay, surface)) {
            checkEglError("swap")
        }
    }

    fun release() {
        Log.d("EglX", "release: ")
        // A second call skips all EGL calls because the display was already reset.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            destroyContext()
            EGL14.eglTerminate(eglDisplay)
            EGL14.eglReleaseThread()
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY
        eglContext = EGL14.EGL_NO_CONTEXT
    }

    private fun createEglContext(): EGLContext {
        val contextAttribs = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        )
        return EGL14.eglCreateContext(
            eglDisplay,
            eglConfig,
            sharedContext ?: EGL14.EGL_NO_CONTEXT,
            contextAttribs,
            0
        ).also { checkEglError("EGL create context", true) }!!
    }

    private fun createEglConfig(): EGLConfig {
        val configAttributes =
            intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE,
                EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_NONE, EGL14.EGL_NONE,  // placeholder for depth size.
                EGL14.EGL_NONE, EGL14.EGL_NONE,  // placeholder for recordable
                EGL14.EGL_NONE, EGL14.EGL_NONE,
                EGL14.EGL_NONE
            )
        // Indices 0 to 9 hold the renderable type and the four colour sizes, so optional pairs
        // start at 10. Index 16 is the terminator.
        var index = 10
        if (withDepthBuffer) {
            configAttributes[index++] = EGL14.EGL_DEPTH_SIZE
            configAttributes[index++] = 16
        }
        if (isRecordable) {
            configAttributes[index++] = EGL_RECORDABLE_ANDROID
            configAttributes[index++] = 1
        }
        // terminate the attribute list right after the optional entries
        for (i in 16 downTo index) {
            configAttributes[i] = EGL14.EGL_NONE
        }
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)


        // Only one config is requested; numConfigs is not read, and a missing match shows up as
        // configs[0] being null.
        check(
            EGL14.eglChooseConfig(
                eglDisplay,
                configAttributes,
                0,
                configs,
                0,
                configs.size,
                numConfigs,
                0
            )
        ) { "Unable to find RGBA8888 EGLConfig" }
        return configs[0] ?: throw IllegalStateException("Unexpected null EGL config")
    }

    private fun destroyContext() {
        Log.d("EglX", "destroyContext: ")
        if (!EGL14.eglDestroyContext(eglDisplay, eglContext)) {
            checkEglError("eglDestroyContext")
        }
        eglContext = EGL14.EGL_NO_CONTEXT
    }

    /**
     * Reading the error also clears it, so each call reports the error from the most recent
     * failing EGL call.
     */
    private fun checkEglError(msg: String, throwError: Boolean = false) {
        val eglGetError = EGL14.eglGetError()
        if (eglGetError != EGL14.EGL_SUCCESS) {
            val errMsg = "$msg Failed: EGL error: 0x${Integer.toHexString(eglGetError)}"
            Log.e("EglX", errMsg)
            if (throwError) {
                throw RuntimeException(errMsg)
            }
        }
    }
}
