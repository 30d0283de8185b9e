/*
 * Picks an EGL framebuffer config for a GLSurfaceView that is renderable with OpenGL ES 2 and has
 * exactly 8-bit red, green and blue with no alpha. The attribute list is built once at
 * construction. chooseConfig asks EGL twice, first for the match count and then for the configs,
 * and scans them in the order EGL returned them. The first config whose colour sizes match exactly
 * wins, and an EGL failure or no match throws IllegalArgumentException.
 */
package io.prirolor.eglx.egl.config.player

import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay

internal class ExoConfigChooser() : GLSurfaceView.EGLConfigChooser {

	private val redSize = 8
	private val greenSize = 8
	private val blueSize = 8
	private var alphaSize = 0
	private var depthSize = 0
	private var stencilSize = 0

	/**
	 * Kotlin runs property initialisers in declaration order, so this must stay below the size
	 * fields; placed above them it would read zeros.
	 */
	private val configSpec = filterConfigSpec(
		intArrayOf(
			EGL10.EGL_RED_SIZE, redSize,
			EGL10.EGL_GREEN_SIZE, greenSize,
			EGL10.EGL_BLUE_SIZE, blueSize,
			EGL10.EGL_ALPHA_SIZE, alphaSize,
			EGL10.EGL_DEPTH_SIZE, depthSize,
			EGL10.EGL_STENCIL_SIZE, stencilSize,
			EGL10.EGL_NONE
		)
	)

	override fun chooseConfig(egl: EGL10, display: EGLDisplay): EGLConfig {
		// Get the number of minConfigs that meet the specified criteria.
		val num_config = IntArray(1)
		// A null array with size 0 makes EGL write only the match count into num_config.
		require(egl.eglChooseConfig(display, configSpec, null, 0, num_config)) { "eglChooseConfig failed" }
		val numConfigs = num_config[0]
		require(numConfigs > 0) { "No configs match configSpec" }

		// Allocate then read the array of minConfigs that satisfy the criteria.
		val configs = arrayOfNulls<EGLConfig>(numConfigs)
		require(egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config)) { "eglChooseConfig #3 failed" }
		// The exact-match scan can still reject every returned config, because eglChooseConfig
		// treats colour sizes as minimums.
		return chooseConfig(egl, display, configs.filterNotNull().toTypedArray()) ?: throw IllegalArgumentException("No config chosen")
	}

	/**
	 * Replaces the spec's final EGL_NONE with an EGL_RENDERABLE_TYPE pair and a new terminator, so
	 * the input must end with EGL_NONE; the 13-entry spec above becomes 15 entries.
	 */
	private fun filterConfigSpec(configSpec: IntArray): IntArray {
		val len = configSpec.size
		val newConfigSpec = IntArray(len + 2)
		System.arraycopy(configSpec, 0, newConfigSpec, 0, len - 1)
		newConfigSpec[len - 1] = EGL10.EGL_RENDERABLE_TYPE
		newConfigSpec[len] = EGL_OPENGL_ES2_BIT /* EGL_OPENGL_ES2_BIT */
		newConfigSpec[len + 1] = EGL10.EGL_NONE
		return newConfigSpec
	}

	private fun chooseConfig(egl: EGL10, display: EGLDisplay?, configs: Array<EGLConfig>): EGLConfig? {
		configs.forEach { config ->
			val depth: Int = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0)
			val stencil: Int = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0)
			// With depthSize and stencilSize at 0, this test passes for any config whose queries
			// succeed.
			if (depth >= depthSize && stencil >= stencilSize) {
				val red: Int = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0)
				val green: Int = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0)
				val blue: Int = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0)
				val alpha: Int = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0)
				if (red == redSize && green == greenSize && blue == blueSize && alpha == alphaSize) {
					return config
				}
			}
		}
		return null
	}

	/**
	 * Returns defaultValue when eglGetConfigAttrib reports failure.
	 */
	private fun findConfigAttrib(egl: EGL10, display: EGLDisplay?, config: EGLConfig?, attribute: Int, defaultValue: Int): Int {
		val value = IntArray(1)
		return if (egl.eglGetConfigAttrib(display, config, attribute, value)) value[0] else defaultValue
	}

	companion object {
		/**
		 * EGL10 defines no constant for the ES 2 renderable-type bit, so it is declared here.
		 */
		private const val EGL_OPENGL_ES2_BIT = 4
	}
}
