/*
 * Wraps one EGL window surface built on an EglX context. It rejects surfaces that fail
 * EglxUtils.checkSurface and reads the surface size once, at creation. Making the surface current,
 * swapping buffers and releasing it all go through the owning EglX, which holds the display and
 * the context.
 */
package photos.eyeq.dynamic.eglx

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLSurface
import android.util.Log

class EglXSurface(private val eglx: EglX, surface: Any?) {

    private var windowSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    val width: Int
    val height: Int

    init {
        if (!EglxUtils.checkSurface(surface)) {
            throw IllegalArgumentException("Unsupported surface")
        }
        windowSurface = eglx.createWindowSurface(surface)
        // Width and height are fixed when the surface is created and do not follow later resizes
        // of the underlying window.
        width = eglx.querySurface(windowSurface, EGL14.EGL_WIDTH);
        height = eglx.querySurface(windowSurface, EGL14.EGL_HEIGHT);
        Log.d("EglXSurface", "init size: ${width}x$height")
    }

    fun getContext(): EGLContext {
        return eglx.eglContext
    }

    fun makeCurrent() {
        eglx.makeCurrent(windowSurface)
    }

    fun swap() {
        eglx.swap(windowSurface)
    }

    fun release() {
        Log.d("EglXSurface", "release: ")
        // After release the field holds EGL_NO_SURFACE, so a later makeCurrent would bind with no
        // surface.
        eglx.makeDefault()
        eglx.destroyWindowSurface(windowSurface)
        windowSurface = EGL14.EGL_NO_SURFACE;
    }
}
