/*
 * Wraps GLES 2.0 calls for compiling and linking shader programs, uploading float vertex data to
 * GPU buffers, allocating native-order float buffers and setting texture sampling. Every function
 * acts on the GL context that is current on the calling thread, so callers must run them on the
 * thread that owns that context. createProgram builds on loadShader. A link failure makes it
 * return 0, while a compile failure throws.
 */
package io.prirolor.eglx.egl

import android.opengl.GLES20
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

object EglUtils {

    fun createProgram(vertexSource: String, fragmentSource: String): Int {

        val vertexShader = loadShader(vertexSource, GLES20.GL_VERTEX_SHADER)
        if (vertexShader == 0) return 0

        val pixelShader = loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER)
        if (pixelShader == 0) return 0

        val program = GLES20.glCreateProgram()

        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, pixelShader)
        GLES20.glLinkProgram(program)

        val linkStatus = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)

        // On link failure, the program and both shaders are deleted and 0 is returned for the
        // caller to check.
        if (linkStatus[0] != GLES20.GL_TRUE) {

            Log.e("EglUtils", "Linking program failed")
            GLES20.glDeleteProgram(program)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(pixelShader)
            return 0
        }

        // Deleting the shaders after a successful link only flags them; GL keeps them while they
        // stay attached and frees them along with the program.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(pixelShader)

        return program
    }

    private fun loadShader(source: String, type: Int): Int {

        val status = IntArray(1)
        val shader = GLES20.glCreateShader(type)

        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)

        // The info log is read before throwing, while the shader object still exists.
        if (status[0] == GLES20.GL_FALSE) {

            val typeName = when (type) {

                GLES20.GL_VERTEX_SHADER -> "VERTEX_SHADER"
                GLES20.GL_FRAGMENT_SHADER -> "FRAGMENT_SHADER"
                else -> "UNKNOWN"
            }

            throw RuntimeException("$typeName Compilation Failed: ${GLES20.glGetShaderInfoLog(shader)}")
        }

        return shader
    }

    fun createGlBuffer(data: FloatArray): Int {

        // GL reads the data from native memory, so the buffer must be direct and in native byte
        // order; position(0) makes the upload start at the first float.
        val buffer = ByteBuffer.allocateDirect(data.size * FLOAT_SIZE)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .apply {
                put(data); position(0)
            }

        val ids = IntArray(1)

        GLES20.glGenBuffers(1, ids, 0)

        val id = ids[0]

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, id)
        // The size is in bytes: 6 floats give 6 × 4 = 24 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity() * FLOAT_SIZE, buffer, GLES20.GL_STATIC_DRAW)
        // Unbinding leaves GL_ARRAY_BUFFER at 0, so later array-buffer calls cannot alter this
        // buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        return id
    }

    // size is given in bytes
    fun createBuffer(size: Int): FloatBuffer {

        // The float view holds size / 4 elements, so 32 bytes give 8 floats, starting at position
        // 0.
        return ByteBuffer.allocateDirect(size)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
    }

    /**
     * Acts on whichever texture is bound to target, so bind it first. A LINEAR minification filter
     * needs no mipmaps, and clamping stops edge pixels from blending with the opposite side.
     */
    fun setupSampler(target: Int) {

        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * Bytes per float, used to convert element counts to byte sizes.
     */
    private const val FLOAT_SIZE = 4
}
