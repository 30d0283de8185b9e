/*
 * Base class for GLES filters that draw a full-screen quad from an interleaved vertex buffer.
 * setup compiles the shader pair, uploads two quads that differ only in their vertical texture
 * coordinate, and looks up the three shader inputs that subclasses use when drawing. Subclasses
 * must call super.setup() before using program. release deletes the GL objects and resets every
 * handle to -1, so setup has to run again before the next draw. Both methods need a current GL
 * context on the calling thread.
 */
package io.prirolor.eglx.video

import android.opengl.GLES11Ext
import android.opengl.GLES20
import io.prirolor.eglx.egl.EglUtils

abstract class VideoBaseFilter constructor(
    private val vertexSource: String,
    private val fragmentSource: String
) {
    /**
     * Float.SIZE counts bits, so this is 4 bytes.
     */
    private val FLOAT_SIZE = java.lang.Float.SIZE / 8
    protected val VERTICES_DATA_POS_SIZE = 3
    protected val VERTICES_DATA_UV_SIZE = 2
    /**
     * Each vertex holds 3 position floats followed by 2 UV floats, giving a stride of 5 * 4 = 20
     * bytes, with UVs starting at byte 12.
     */
    protected val VERTICES_DATA_STRIDE_BYTES = (VERTICES_DATA_POS_SIZE + VERTICES_DATA_UV_SIZE) * FLOAT_SIZE
    protected val VERTICES_DATA_POS_OFFSET = 0 * FLOAT_SIZE
    protected val VERTICES_DATA_UV_OFFSET = VERTICES_DATA_POS_OFFSET + VERTICES_DATA_POS_SIZE * FLOAT_SIZE
    protected val externalTexture = GLES11Ext.GL_TEXTURE_EXTERNAL_OES

    /**
     * The corners are in triangle-strip order (top left, top right, bottom left, bottom right), so
     * four vertices cover the quad.
     */
    private val VERTICES_DATA_NORMAL = floatArrayOf(
        // positions         // texture coords
        -1f, 1f, 0f, 0f, 1f,    // top left
        1f, 1f, 0f, 1f, 1f,    // top right
        -1f, -1f, 0f, 0f, 0f,    // bottom left
        1f, -1f, 0f, 1f, 0f     // bottom right
    )

    /**
     * The positions match the normal quad, but V is replaced by 1 - V, so the image is sampled
     * upside down.
     */
    private val VERTICES_DATA_INVERTED = floatArrayOf(
        // positions          // texture coords
        -1f, 1f, 0f, 0f, 0f,    // top left
        1f, 1f, 0f, 1f, 0f,    // top right
        -1f, -1f, 0f, 0f, 1f,    // bottom left
        1f, -1f, 0f, 1f, 1f     // bottom right
    )

    protected var program = -1
    protected var vertexNormalBuffer = -1
    protected var vertexInvertBuffer = -1
    protected var position = -1
    protected var textureCoordinate = -1
    protected var imageTexture = -1

    /**
     * Collects every missing name into one message, such as "position, imageTexture", instead of
     * failing on the first. GL reports -1 for a name the linked program does not expose.
     */
    private fun checkShaderAttrLocation() {
        var errorMessage: String? = null;
        if (position == -1)
            errorMessage = "position"
        if (textureCoordinate == -1)
            errorMessage = if (errorMessage == null) "textureCoordinate" else "$errorMessage, textureCoordinate"
        if (imageTexture == -1)
            errorMessage = if (errorMessage == null) "imageTexture" else "$errorMessage, imageTexture"

        if(errorMessage != null)
            throw RuntimeException("Failed to find ${errorMessage} in shader source")
    }

    open fun setup() {
        program = EglUtils.createProgram(vertexSource, fragmentSource)
        vertexNormalBuffer = EglUtils.createGlBuffer(VERTICES_DATA_NORMAL)
        vertexInvertBuffer = EglUtils.createGlBuffer(VERTICES_DATA_INVERTED)
        position = GLES20.glGetAttribLocation(program, "position")
        textureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate")
        imageTexture = GLES20.glGetUniformLocation(program, "inputImageTexture")
        checkShaderAttrLocation()
    }

    fun release() {
        GLES20.glDeleteProgram(program)
        // Reuses a single one-element array to delete each buffer in turn.
        val buffers = intArrayOf(vertexNormalBuffer)
        GLES20.glDeleteBuffers(1, buffers, 0)
        buffers[0] = vertexInvertBuffer
        GLES20.glDeleteBuffers(1, buffers, 0)
        program = -1
        vertexNormalBuffer = -1
        vertexInvertBuffer = -1
        position = -1
        textureCoordinate = -1
        imageTexture = -1
    }

}
