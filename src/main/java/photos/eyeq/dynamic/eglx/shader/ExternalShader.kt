/*
 * Renders an external (samplerExternalOES) texture onto a four-vertex triangle-strip quad using
 * GLSL ES 3.00 shaders. setup must run before draw, because it calls the base setup and then looks
 * up the three uniform locations that draw writes. Each draw binds the program, vertex attributes
 * and texture, draws, and then unbinds the buffer, texture and attribute arrays.
 */
package photos.eyeq.dynamic.eglx.shader

import android.opengl.GLES20

class ExternalShader : BaseShader(VERTEX_SHADER, FRAGMENT_SHADER) {

    /**
     * These hold -1 until setup fills them, and GL ignores uniform writes to location -1, so
     * calling draw before setup leaves these uniforms unset.
     */
    private var mvpMatrixUniform = -1
    private var stMatrixUniform = -1
    private var cRatioUniform = -1

    override fun setup() {
        super.setup()
        // These lookups query program, so the base setup has to run before them.
        mvpMatrixUniform = GLES20.glGetUniformLocation(program, "mvpMatrix")
        stMatrixUniform = GLES20.glGetUniformLocation(program, "stMatrix")
        cRatioUniform = GLES20.glGetUniformLocation(program, "cRatio")
    }

    fun draw(
            texName: Int,
            mvpMatrix: FloatArray,
            stMatrix: FloatArray,
            aspectRatio: Float,
            invert: Boolean = false
    ) {
        // glUniform calls write to whichever program is currently in use, so the program is bound
        // before the three uniform writes.
        GLES20.glUseProgram(program)

        GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, mvpMatrix, 0)
        GLES20.glUniformMatrix4fv(stMatrixUniform, 1, false, stMatrix, 0)
        // cRatio scales only the x of each vertex, and it does so before mvpMatrix is applied.
        // With aspectRatio 0.5, a vertex at x = 1.0 ends up at x = 0.5, which narrows the quad and
        // leaves its height unchanged.
        GLES20.glUniform1f(cRatioUniform, aspectRatio)

        // bind buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, if (invert) vertexInvertBuffer else vertexNormalBuffer)
        // Both buffers are read with the same stride and offsets, so whichever one invert selects
        // must share that interleaved layout.
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, VERTICES_DATA_POS_SIZE, GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_POS_OFFSET)
        GLES20.glEnableVertexAttribArray(textureCoordinate)
        GLES20.glVertexAttribPointer(textureCoordinate, VERTICES_DATA_UV_SIZE, GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_UV_OFFSET)

        // bind texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // The texture goes on unit 0, and the sampler uniform is pointed at unit 0 to match.
        GLES20.glBindTexture(externalTexture, texName)
        GLES20.glUniform1i(imageTexture, 0)

        // rendering
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        // finish
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(textureCoordinate)
        // Unbinding afterwards keeps this draw's buffer and texture bindings from carrying over
        // into later GL calls.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindTexture(externalTexture, 0)
    }

    companion object {
        private const val VERTEX_SHADER = """#version 300 es
            uniform mat4 mvpMatrix;
            uniform mat4 stMatrix;
            uniform float cRatio;
            in vec4 position;
            in vec4 inputTextureCoordinate;
            out vec2 textureCoordinate;
            void main() {
                vec4 scaledPos = position;
                scaledPos.x = scaledPos.x * cRatio;
                textureCoordinate = (stMatrix * inputTextureCoordinate).xy;
                gl_Position = mvpMatrix * scaledPos;
            }
        """

        private const val FRAGMENT_SHADER = """#version 300 es
            #extension GL_OES_EGL_image_external_essl3 : enable
            out highp vec4 outColor;
            in highp vec2 textureCoordinate;
            uniform lowp samplerExternalOES inputImageTexture;
            void main() {
                outColor = texture(inputImageTexture, textureCoordinate);
            }
        """
    }
}
