/*
 * Draws an ordinary 2D texture onto a four-vertex triangle-strip quad. The quad's positions go
 * straight to clip space with no matrix, so the vertex buffer alone decides where the quad lands.
 * A rotation uniform, looked up by setup and written on each draw, makes the vertex shader swap
 * and flip texture coordinates for 90 or 270 degrees. draw binds the program, attributes and
 * texture, renders, then unbinds them.
 */
package photos.eyeq.dynamic.eglx.shader

import android.opengl.GLES20
import android.opengl.GLES30

class PreviewShader : BaseShader(VERTEX_SHADER, FRAGMENT_SHADER) {

    /**
     * This holds -1 until setup runs, and GL ignores writes to -1, so the shader keeps its linked
     * default of 0 and samples unrotated.
     */
    private var rotationUniform = -1

    override fun setup() {
        super.setup()
        rotationUniform = GLES30.glGetUniformLocation(program, "screenRotation")
    }

    fun draw(
            texName: Int,
            rotation: Float = 0f,
            invert: Boolean = false
    ) {
        GLES20.glUseProgram(program)

        // bind buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, if (invert) vertexInvertBuffer else vertexNormalBuffer)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, VERTICES_DATA_POS_SIZE, GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_POS_OFFSET)
        GLES20.glEnableVertexAttribArray(textureCoordinate)
        GLES20.glVertexAttribPointer(textureCoordinate, VERTICES_DATA_UV_SIZE, GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_UV_OFFSET)

        // bind uniform
        GLES20.glUniform1f(rotationUniform, rotation)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName)
        // The sampler is set to 0 to match the GL_TEXTURE0 unit the texture was bound on.
        GLES20.glUniform1i(imageTexture, 0)

        // rendering
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        // finish
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(textureCoordinate)
        // Unbinding leaves texture unit 0 and the array buffer clear for later GL calls.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }


    companion object {
        /**
         * With screenRotation 90, (u, v) becomes (1 - v, u), so corner (0, 0) samples (1, 0) and
         * (1, 0) samples (1, 1). With 270, (u, v) becomes (v, 1 - u), which sends (0, 0) to (0,
         * 1).
         */
        private const val VERTEX_SHADER = """#version 300 es 
            uniform float screenRotation;
            in vec2 position;
            in vec2 inputTextureCoordinate;
            out vec2 textureCoordinate;
            void main()
            {
                if (screenRotation == 90.0) {
                    textureCoordinate = vec2(1.0 - inputTextureCoordinate.y, inputTextureCoordinate.x);
                } else if (screenRotation == 270.0) {
                    textureCoordinate = vec2(inputTextureCoordinate.y, 1.0 - inputTextureCoordinate.x);
                } else {
                    textureCoordinate = inputTextureCoordinate;
                }
                gl_Position = vec4(vec2(position.x, position.y), 0.0, 1.0);
            }"""

        private const val FRAGMENT_SHADER = """#version 300 es 
            out highp vec4 outColor;
            in highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            void main()
            {
                outColor = texture(inputImageTexture, textureCoordinate);
            }
        """
    }
}
