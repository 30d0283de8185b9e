/*
 * GL ES 3.1 helpers that turn bitmaps into 2D textures and shader sources into linked programs;
 * like all GL calls, they need a context current on the calling thread. loadTexture makes a
 * mutable texture that later calls can refill in place, while loadImage and loadComputeTexture
 * allocate immutable RGBA8 storage with glTexStorage2D and then fill it with texSubImage2D. The
 * program builders compile through loadShader, which logs the info log and returns 0 on failure,
 * and they pass that 0 on as their own failure value.
 */
package io.prirolor.eglx.image

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.GLES31
import android.opengl.GLUtils
import android.util.Log

internal object DynamicEglUtils {
	/**
	 * A usedTexId of -1 allocates and configures a new texture; any other id is refilled with
	 * texSubImage2D, which keeps that texture's size, so the bitmap must fit inside it. The id in
	 * use is returned either way.
	 */
	fun loadTexture(img: Bitmap, usedTexId: Int, recycle: Boolean): Int {
		val textures = IntArray(1)
		if (usedTexId == -1) {
			GLES31.glGenTextures(1, textures, 0)
			GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, textures[0])
			// Filtering and wrap parameters are set only on creation, because a reused texture
			// keeps the ones it already has.
			GLES31.glTexParameterf(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MAG_FILTER, GLES31.GL_LINEAR.toFloat())
			GLES31.glTexParameterf(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MIN_FILTER, GLES31.GL_LINEAR.toFloat())
			GLES31.glTexParameterf(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE.toFloat())
			GLES31.glTexParameterf(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE.toFloat())
			GLUtils.texImage2D(GLES31.GL_TEXTURE_2D, 0, img, 0)
		} else {
			GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, usedTexId)
			GLUtils.texSubImage2D(GLES31.GL_TEXTURE_2D, 0, 0, 0, img)
			textures[0] = usedTexId
		}
		// Recycling after the upload is possible because GL copies the pixels during the call; the
		// caller must not touch img afterwards.
		if (recycle) {
			img.recycle()
		}
		return textures[0]
	}

	/**
	 * Returns 0 on any failure, a name GL never hands out for a program.
	 */
	fun loadProgram(vertexSource: String, fragmentSource: String): Int {
		val vertexShader = loadShader(vertexSource, GLES31.GL_VERTEX_SHADER)
		if (vertexShader == 0) {
			Log.e("DynamicEglUtils", "Vertex Shader Failed")
			return 0
		}
		val fragmentShader = loadShader(fragmentSource, GLES31.GL_FRAGMENT_SHADER)
		if (fragmentShader == 0) {
			Log.e("DynamicEglUtils", "Fragment Shader Failed")
			GLES31.glDeleteShader(vertexShader)
			return 0
		}

		val programHandle = GLES31.glCreateProgram()

		GLES31.glAttachShader(programHandle, vertexShader)
		GLES31.glAttachShader(programHandle, fragmentShader)

		GLES31.glLinkProgram(programHandle)

		val linkStatus = IntArray(1)
		GLES31.glGetProgramiv(programHandle, GLES31.GL_LINK_STATUS, linkStatus, 0)

		// GL_LINK_STATUS is GL_FALSE, which is 0, when linking failed.
		if (linkStatus[0] <= 0) {
			Log.e("DynamicEglUtils", "Linking Failed")
			GLES31.glDeleteProgram(programHandle)
			GLES31.glDeleteShader(vertexShader)
			GLES31.glDeleteShader(fragmentShader)
			return 0
		}
		// Shaders attached to a program are only flagged for deletion here and are freed with the
		// program, which keeps working without them.
		GLES31.glDeleteShader(vertexShader)
		GLES31.glDeleteShader(fragmentShader)
		return programHandle
	}


	/**
	 * Creates a new texture with immutable RGBA8 storage and uploads the bitmap into it.
	 */
	fun loadImage(img: Bitmap, usedTexId: Int, recycle: Boolean): Int {
		val textureName = IntArray(1)

		// Create a texture object and bind it.
		GLES31.glGenTextures(1, textureName, 0)
		GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, textureName[0])
		// Nearest filtering samples exact texels, with no blending between neighbours.
		GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MAG_FILTER, GLES31.GL_NEAREST)
		GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MIN_FILTER, GLES31.GL_NEAREST)
		GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE)
		GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE)


		// One mip level of immutable storage fixed at the bitmap's size; it cannot be reallocated
		// later, so uploads must use texSubImage2D.
		GLES31.glTexStorage2D(GLES31.GL_TEXTURE_2D, 1, GLES31.GL_RGBA8, img.width, img.height)
		GLUtils.texSubImage2D(GLES31.GL_TEXTURE_2D, 0, 0, 0, img)

		if (recycle) {
			img.recycle()
		}
		return textureName[0]
	}

	/**
	 * Fills the caller's array with new texture names, one texture per slot, each with its own
	 * RGBA8 copy of img; an array of 2 gives two identical textures of img's size. The same array
	 * is returned.
	 */
	fun loadComputeTexture(textures: IntArray, img: Bitmap, recycle: Boolean): IntArray {
		val widthOutput = img.width
		val heightOutput = img.height

		GLES31.glGenTextures(textures.size, textures, 0)
		textures.indices.forEach { i ->
			run {
				// input
				GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, textures[i])
				GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MAG_FILTER, GLES31.GL_NEAREST)
				GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MIN_FILTER, GLES31.GL_NEAREST)
				GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE)
				GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE)


				GLES31.glTexStorage2D(GLES31.GL_TEXTURE_2D, 1, GLES31.GL_RGBA8, widthOutput, heightOutput)

				GLUtils.texSubImage2D(GLES31.GL_TEXTURE_2D, 0, 0, 0, img)
			}
		}
		// Recycling waits until after the loop because every iteration reads img.
		if (recycle) {
			img.recycle()
		}
		return textures
	}

	fun loadComputeProgram(computeSource: String): Int {
		val computeShader = loadShader(computeSource, GLES31.GL_COMPUTE_SHADER)

		if (computeShader == 0) {
			Log.e("DynamicEglUtils", "Compute Shader Failed")
			return 0
		}

		val programHandle = GLES31.glCreateProgram()
		GLES31.glAttachShader(programHandle, computeShader)
		GLES31.glLinkProgram(programHandle)
		// Deleting before the link check is harmless, because an attached shader stays alive until
		// the program itself is deleted.
		GLES31.glDeleteShader(computeShader)

		val linkStatus = IntArray(1)
		GLES31.glGetProgramiv(programHandle, GLES31.GL_LINK_STATUS, linkStatus, 0)

		if (linkStatus[0] <= 0) {
			Log.e("DynamicEglUtils", "Linking Failed")
			GLES31.glDeleteProgram(programHandle)
			return 0
		}
		return programHandle
	}

	/**
	 * Links two already compiled shaders. On success it deletes them, so the caller must not reuse
	 * them; on failure it leaves them to the caller.
	 */
	fun loadProgram(vertexShader: Int, fragmentShader: Int): Int {
		val linkStatus = IntArray(1)
		val programHandle = GLES31.glCreateProgram()
		GLES31.glAttachShader(programHandle, vertexShader)
		GLES31.glAttachShader(programHandle, fragmentShader)
		GLES31.glLinkProgram(programHandle)
		GLES31.glGetProgramiv(programHandle, GLES31.GL_LINK_STATUS, linkStatus, 0)
		if (linkStatus[0] != GLES31.GL_TRUE) {
			GLES31.glDeleteProgram(programHandle)
			Log.e("DynamicFilter", "Linking program failed")
			return 0
		}
		GLES31.glDeleteShader(vertexShader)
		GLES31.glDeleteShader(fragmentShader)
		return programHandle
	}

	/**
	 * Returns the compiled shader name, or 0 after logging the shader type and the compiler's info
	 * log.
	 */
	fun loadShader(strSource: String, shaderType: Int): Int {
		val compiled = IntArray(1)

		val shader = GLES31.glCreateShader(shaderType)

		GLES31.glShaderSource(shader, strSource)
		GLES31.glCompileShader(shader)
		GLES31.glGetShaderiv(shader, GLES31.GL_COMPILE_STATUS, compiled, 0)

		if (compiled[0] == 0) {
			val typeName = when (shaderType) {
				GLES31.GL_COMPUTE_SHADER -> "GL_COMPUTE_SHADER"
				GLES31.GL_VERTEX_SHADER -> "GL_VERTEX_SHADER"
				GLES31.GL_FRAGMENT_SHADER -> "GL_FRAGMENT_SHADER"
				else -> "Unknown"
			}
			Log.e("DynamicFilter", "Load $typeName Compilation Failed: ${GLES31.glGetShaderInfoLog(shader)}")
			// eglGetError reports only the thread's last EGL error, not GL compile errors, and
			// this call just logs it.
			checkEglError()
			GLES31.glDeleteShader(shader)
			return 0
		}

		return shader
	}

	private fun checkEglError() {
		val error = EGL14.eglGetError()
		if (error != EGL14.EGL_SUCCESS) {
			Log.e("DynamicFilter", ": EGL error: 0x${Integer.toHexString(error)}")
		}
	}

}
