/*
 * Helpers for OpenGL ES 3.1 that upload Bitmaps into 2D textures and compile and link shaders into
 * render or compute programs, all on whatever GL context is current on the calling thread.
 * createProgram and loadComputeProgram compile through loadShader and treat a 0 result as failure.
 * Every program builder logs and returns 0 instead of throwing. The texture loaders return the GL
 * names they bound, and they can recycle the Bitmap once its pixels have been copied to GL.
 */
package io.prirolor.shared.preview

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.GLES31
import android.opengl.GLUtils
import android.util.Log

object EglUtils {
    /**
     * With GL_NOTHING it creates a new linear-filtered, edge-clamped texture sized to img.
     * Otherwise it overwrites the given texture's pixels in place, so img must fit inside the size
     * that texture already has.
     */
    fun loadTexture(img: Bitmap, usedTexId: Int, recycle: Boolean): Int {
        val textures = IntArray(1)
        if (usedTexId == GL_NOTHING) {
            GLES31.glGenTextures(1, textures, 0)
            GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, textures[0])
            GLES31.glTexParameterf(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MAG_FILTER, GLES31.GL_LINEAR.toFloat())
            GLES31.glTexParameterf(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MIN_FILTER, GLES31.GL_LINEAR.toFloat())
            GLES31.glTexParameterf(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE.toFloat())
            GLES31.glTexParameterf(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE.toFloat())
            // texImage2D allocates level 0 with img's own size and format.
            GLUtils.texImage2D(GLES31.GL_TEXTURE_2D, 0, img, 0)
        } else {
            GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, usedTexId)
            GLUtils.texSubImage2D(GLES31.GL_TEXTURE_2D, 0, 0, 0, img)
            textures[0] = usedTexId
        }
        if (recycle) {
            // The pixels are already on the GPU, so the caller must not touch img after a recycle.
            img.recycle()
        }
        return textures[0]
    }
    /**
     * Compiles both shaders and links them, and returns the program name or 0. Each failure path
     * deletes every object created so far.
     */
    fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val vertexShader = this.loadShader(vertexSource, GLES31.GL_VERTEX_SHADER)
        if (vertexShader == 0) {
            Log.e("DynamicEglUtils", "Vertex Shader Failed")
            return 0
        }
        val fragmentShader = this.loadShader(fragmentSource, GLES31.GL_FRAGMENT_SHADER)
        if (fragmentShader == 0) {
            Log.e("DynamicEglUtils", "Fragment Shader Failed")
            // The vertex shader already exists, so it is freed before returning.
            GLES31.glDeleteShader(vertexShader)
            return 0
        }
        val program = GLES31.glCreateProgram()
        GLES31.glAttachShader(program, vertexShader)
        GLES31.glAttachShader(program, fragmentShader)
        GLES31.glLinkProgram(program)
        val linkStatus = IntArray(1)
        GLES31.glGetProgramiv(program, GLES31.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] <= 0) {
            Log.e("DynamicEglUtils", "Linking Failed")
            GLES31.glDeleteProgram(program)
            GLES31.glDeleteShader(vertexShader)
            GLES31.glDeleteShader(fragmentShader)
            return 0
        }
        // The linked program keeps the compiled code, so the shader objects are no longer needed.
        GLES31.glDeleteShader(vertexShader)
        GLES31.glDeleteShader(fragmentShader)
        return program
    }
    /**
     * Always creates a new texture with immutable one-level RGBA8 storage of img's size and
     * nearest filtering, then copies the pixels in.
     */
    fun loadImage(img: Bitmap, usedTexId: Int, recycle: Boolean): Int {
        val textures = IntArray(1)
        GLES31.glGenTextures(1, textures, 0)
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, textures[0])
        GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MAG_FILTER, GLES31.GL_NEAREST)
        GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MIN_FILTER, GLES31.GL_NEAREST)
        GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE)
        GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE)
        GLES31.glTexStorage2D(GLES31.GL_TEXTURE_2D, 1, GLES31.GL_RGBA8, img.width, img.height)
        // The storage is fixed, so pixels go in through a sub-image upload.
        GLUtils.texSubImage2D(GLES31.GL_TEXTURE_2D, 0, 0, 0, img)
        if (recycle) {
            img.recycle()
        }
        return textures[0]
    }
    /**
     * Fills the caller's array with new texture names and gives each texture the same copy of img;
     * it returns that same array. For example, a 3-slot array and a 640x480 bitmap give three
     * 640x480 RGBA8 textures that hold identical pixels.
     */
    fun loadComputeTexture(textures: IntArray, img: Bitmap, recycle: Boolean): IntArray {
        val width = img.width;val height = img.height
        // glGenTextures overwrites whatever names the array held before.
        GLES31.glGenTextures(textures.size, textures, 0)
        for ((idx, t) in textures.withIndex()) {
            GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, textures[idx])
            GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MAG_FILTER, GLES31.GL_NEAREST)
            GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MIN_FILTER, GLES31.GL_NEAREST)
            GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE)
            GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE)
            GLES31.glTexStorage2D(GLES31.GL_TEXTURE_2D, 1, GLES31.GL_RGBA8, width, height)
            GLUtils.texSubImage2D(GLES31.GL_TEXTURE_2D, 0, 0, 0, img)
        }
        if (recycle) { img.recycle() }
        return textures
    }
    /**
     * Compiles and links a single compute shader, and returns the program or 0.
     */
    fun loadComputeProgram(computeSource: String): Int {
        val computeShader = loadShader(computeSource, GLES31.GL_COMPUTE_SHADER)
        if (computeShader == 0) {
            Log.e("DynamicEglUtils", "Compute Shader Failed")
            return 0
        }
        val program = GLES31.glCreateProgram()
        GLES31.glAttachShader(program, computeShader)
        GLES31.glLinkProgram(program)
        // GL defers the deletion while the shader is still attached, so the failure branch only
        // has to free the program.
        GLES31.glDeleteShader(computeShader)
        val linkStatus = IntArray(1)
        GLES31.glGetProgramiv(program, GLES31.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] <= 0) {
            Log.e("DynamicEglUtils", "Linking Failed")
            GLES31.glDeleteProgram(program)
            return 0
        }
        return program
    }
    /**
     * Links two shaders the caller has already compiled and succeeds only when the status equals
     * GL_TRUE (1). On success it deletes both shaders, so callers must not reuse them. On failure
     * it leaves them for the caller to handle.
     */
    fun loadProgram(vertexShader: Int, fragmentShader: Int): Int {
        val linkStatus = IntArray(1)
        val program = GLES31.glCreateProgram()
        GLES31.glAttachShader(program, vertexShader)
        GLES31.glAttachShader(program, fragmentShader)
        GLES31.glLinkProgram(program)
        GLES31.glGetProgramiv(program, GLES31.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] != 1) {
            GLES31.glDeleteProgram(program)
            Log.e("DynamicFilter", "Linking program failed")
            return 0
        }
        GLES31.glDeleteShader(vertexShader)
        GLES31.glDeleteShader(fragmentShader)
        return program
    }
    /**
     * Creates and compiles a shader of shaderType. On a compile failure it logs the type and the
     * info log, deletes the shader and returns 0; otherwise it returns the shader name.
     */
    fun loadShader(strSource: String, shaderType: Int): Int {
        val compiled = IntArray(1);val shader = GLES31.glCreateShader(shaderType)
        GLES31.glShaderSource(shader, strSource)
        GLES31.glCompileShader(shader)
        GLES31.glGetShaderiv(shader, GLES31.GL_COMPILE_STATUS, compiled, 0)
        if (compiled[0] == 0) {
            // The name is used only to make the log line readable.
            val rName = when(shaderType) {
                GLES31.GL_FRAGMENT_SHADER -> "GL_FRAGMENT_SHADER"
                GLES31.GL_VERTEX_SHADER -> "GL_VERTEX_SHADER"
                GLES31.GL_COMPUTE_SHADER -> "GL_COMPUTE_SHADER"
                else -> "Unknown"
            }
            Log.e("DynamicFilter", "Load $rName Compilation Failed: " + GLES31.glGetShaderInfoLog(shader))
            checkEglError()
            GLES31.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    private fun checkEglError() {
        // Reads the thread's last EGL error, which also resets it, and logs it in hex unless it is
        // EGL_SUCCESS.
        val eglError = EGL14.eglGetError()
        if (eglError != EGL14.EGL_SUCCESS) {
            Log.e("DynamicFilter", ": EGL error: 0x" + Integer.toHexString(eglError))
        }
    }
}
