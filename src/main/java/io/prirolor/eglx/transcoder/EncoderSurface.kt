/*
 * Sets up an EGL display, an OpenGL ES 3 config with 8-bit red, green and blue plus the recordable
 * attribute, a context and a window surface over the given Surface, then makes them current in
 * init. Drawing code then issues GL calls on that thread, calls setPresentationTime and then
 * swapBuffers to hand each frame to the Surface's consumer. release unbinds and destroys the EGL
 * objects, terminates the display, releases the Surface and resets the fields to the EGL "no
 * object" values.
 */
package io.prirolor.eglx.transcoder

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

/**
 * EGL context (GLES 3, recordable) drawing into the encoder's input surface. It is made current on
 * the creating thread, so every GL call of the transcode runs there.
 */
class EncoderSurface(private val surface: Surface) {
    /**
     * Start as the EGL "no object" values so release can tell whether init got a display.
     */
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE

    init {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(eglDisplay != EGL14.EGL_NO_DISPLAY) { "unable to get EGL14 display" }
        val version = IntArray(2)
        // eglInitialize writes the major version to index 0 and the minor to index 1; neither is
        // read afterwards.
        check(EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) { "unable to initialize EGL14" }

        val attribList = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
            EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        // At most one config is asked for (configs.size is 1); a true result with no match leaves
        // configs[0] null, which the next check rejects.
        check(EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.size, numConfigs, 0)) {
            "unable to find RGB888+recordable ES3 EGL config"
        }
        val config = checkNotNull(configs[0]) { "unable to find RGB888+recordable ES3 EGL config" }

        val contextAttribs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE)
        // Passing EGL_NO_CONTEXT as the share context means no GL objects are shared with any
        // other context.
        eglContext = EGL14.eglCreateContext(eglDisplay, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0)
        // eglCreateContext reports failure through eglGetError, which checkEglError reads right
        // after the call.
        checkEglError("eglCreateContext")

        val surfaceAttribs = intArrayOf(EGL14.EGL_NONE)
        // Frames swapped on this window surface go to the Surface passed to the constructor.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, config, surface, surfaceAttribs, 0)
        checkEglError("eglCreateWindowSurface")

        // Binds the context and surface here, so GL calls made right after construction work on
        // the creating thread.
        makeCurrent()
    }

    fun makeCurrent() {
        check(EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) { "eglMakeCurrent failed" }
    }

    fun swapBuffers(): Boolean {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface)
    }

    /**
     * Time stamp of the frame sent by the next swapBuffers, in nanoseconds.
     */
    fun setPresentationTime(nsecs: Long) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs)
    }

    /**
     * Also releases the encoder's input surface.
     */
    fun release() {
        // Skips EGL teardown when release already ran, since that leaves eglDisplay as
        // EGL_NO_DISPLAY.
        if (eglDisplay !== EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context and surface first, so they are no longer current when they are
            // destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(eglDisplay, eglSurface)
            EGL14.eglDestroyContext(eglDisplay, eglContext)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(eglDisplay)
        }
        surface.release()
        eglDisplay = EGL14.EGL_NO_DISPLAY
        eglContext = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE
    }

    private fun checkEglError(msg: String) {
        val error = EGL14.eglGetError()
        if (error != EGL14.EGL_SUCCESS) {
            // The error is shown in hex, e.g. an error of 255 gives "0xff".
            throw RuntimeException("$msg: EGL error: 0x${Integer.toHexString(error)}")
        }
    }

    companion object {
        private const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
