/*
 * Wraps a GLES shader program that draws one 2D texture onto a four-vertex triangle strip. init
 * compiles the two sources through EglUtils and looks up the position, inputTextureCoordinate and
 * inputImageTexture locations, and ifNeedInit runs it only once. onDraw binds the program, feeds
 * both coordinate buffers, binds the texture to unit 0, lets the subclass hook onDrawTask add its
 * own state, and then draws. Every GL call here needs a current context on the calling thread.
 */
package io.prirolor.shared.preview.filter

import android.opengl.EGL14
import android.opengl.GLES20.GL_FLOAT
import android.opengl.GLES20.GL_TEXTURE0
import android.opengl.GLES20.GL_TEXTURE_2D
import android.opengl.GLES20.GL_TRIANGLE_STRIP
import android.opengl.GLES20.glActiveTexture
import android.opengl.GLES20.glBindTexture
import android.opengl.GLES20.glDeleteProgram
import android.opengl.GLES20.glDisableVertexAttribArray
import android.opengl.GLES20.glDrawArrays
import android.opengl.GLES20.glEnableVertexAttribArray
import android.opengl.GLES20.glGetAttribLocation
import android.opengl.GLES20.glGetUniformLocation
import android.opengl.GLES20.glUniform1i
import android.opengl.GLES20.glUseProgram
import android.opengl.GLES20.glVertexAttribPointer
import android.util.Log

import io.prirolor.shared.preview.EglUtils

import java.nio.FloatBuffer

abstract class BaseFilter(
    private val vertexSource: String,
    private val fragmentSource: String,
) {

    /**
     * Set only by init; onDraw does nothing while it is false.
     */
    private var isInitialized = false
    var program = -1
        private set
    private var position = -1
    private var textureCoordinate = -1
    private var imageTexture = -1

    fun ifNeedInit() {
        if (!isInitialized) {
            init()
        }
    }

    open fun init() {
        program = EglUtils.createProgram(vertexSource, fragmentSource)
        position = glGetAttribLocation(program, "position")
        textureCoordinate = glGetAttribLocation(program, "inputTextureCoordinate")
        imageTexture = glGetUniformLocation(program, "inputImageTexture")
        // Throws RuntimeException if any of the three lookups returned -1, so a shader missing one
        // of those names fails here instead of drawing nothing.
        checkShaderAttrLocation()
        isInitialized = true
    }

    protected open fun onDrawTask() {}

    fun onDraw(
        textureId: Int,
        cubeBuffer: FloatBuffer,
        textureBuffer: FloatBuffer,
    ) {
        if (!isInitialized || textureId == -1) return
        glUseProgram(program)

        // glVertexAttribPointer reads from the buffer's current position, so the buffer is rewound
        // first; each buffer needs at least 8 floats, 2 per vertex for the 4 vertices drawn below.
        cubeBuffer.position(0)
        glVertexAttribPointer(position, 2, GL_FLOAT, false, 0, cubeBuffer)
        glEnableVertexAttribArray(position)

        textureBuffer.position(0)
        glVertexAttribPointer(textureCoordinate, 2, GL_FLOAT, false, 0, textureBuffer)
        glEnableVertexAttribArray(textureCoordinate)

        if (textureId != -1) {
            glActiveTexture(GL_TEXTURE0)
            glBindTexture(GL_TEXTURE_2D, textureId)
            glUniform1i(imageTexture, 0)
        }

        // Runs with the program in use and the texture bound, so a subclass can set extra uniforms
        // just before the draw.
        onDrawTask()
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
        checkEglError()
        glDisableVertexAttribArray(position)
        glDisableVertexAttribArray(textureCoordinate)
        glBindTexture(GL_TEXTURE_2D, 0)
    }

    private fun checkShaderAttrLocation() {
        var errorMsg: String? = null
        if (position == -1) {
            errorMsg = "position"
        }
        if (textureCoordinate == -1) {
            errorMsg += ", textureCoordinate"
        }
        if (imageTexture == -1) {
            errorMsg += ", imageTexture"
        }
        errorMsg?.let { throw RuntimeException("Failed to find ${it} in shader source") }
    }

    private fun checkEglError() {
        // Only logs the error code in hex; drawing carries on.
        val error: Int = EGL14.eglGetError()
        if (error != EGL14.EGL_SUCCESS) {
            Log.e("BaseFilter", ": EGL error: 0x" + Integer.toHexString(error))
        }
    }

    fun release() {
        glDeleteProgram(program)
        program = -1
        position = -1
        textureCoordinate = -1
        imageTexture = -1
    }

}
