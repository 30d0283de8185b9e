/*
 * Supplies GLSurfaceView with its EGL contexts. createContext asks for a client-version 3 context
 * on the given display and config, shared with no other context, with the attribute list ended by
 * EGL_NONE. destroyContext frees that context.
 */
package io.prirolor.eglx.egl.config.player

import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay

/**
 * Creates the GLES 3 context the player's "#version 300 es" filters need.
 */
internal class ExoContextFactory : GLSurfaceView.EGLContextFactory {

	override fun createContext(egl: EGL10, display: EGLDisplay, config: EGLConfig): EGLContext {
		val attribList = intArrayOf(EGL_CONTEXT_CLIENT_VERSION, CLIENT_VERSION, EGL10.EGL_NONE)
		return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribList)
	}

	override fun destroyContext(egl: EGL10, display: EGLDisplay, context: EGLContext) {
		// A failed destroy throws with eglGetError's code, so the failure does not pass silently.
		if (!egl.eglDestroyContext(display, context)) {
			throw RuntimeException("eglDestroyContext failed: ${egl.eglGetError()}")
		}
	}

	companion object {
		private const val EGL_CONTEXT_CLIENT_VERSION = 0x3098
		private const val CLIENT_VERSION = 3
	}
}
