/*
 * Draws one frame from an external OES texture into the current framebuffer. setup adds the three
 * uniforms the vertex shader declares to the base lookups. onDraw binds the program, sets the
 * uniforms, points both attributes into the chosen quad buffer, and draws a four-vertex strip. It
 * then unbinds the buffer and texture. setup must have run on the current GL context before onDraw
 * is called.
 */
package io.prirolor.eglx.video

import android.opengl.GLES20

class VideoPreviewFilter : VideoBaseFilter(PREVIEW_VERTEX_SHADER, PREVIEW_FRAGMENT_SHADER) {
    private var mvpMatrixUniform = -1
    private var stMatrixUniform = -1
    private var cRatioUniform = -1

    override fun setup() {
        super.setup()
        // Unlike the base inputs, these locations are not checked. A missing one stays -1, and GL
        // silently ignores uniform calls made at location -1.
        mvpMatrixUniform = GLES20.glGetUniformLocation(program, "mvpMatrix")
        stMatrixUniform = GLES20.glGetUniformLocation(program, "stMatrix")
        cRatioUniform = GLES20.glGetUniformLocation(program, "cRatio")
    }

    fun onDraw(
        texName: Int,
        mvpMatrix: FloatArray,
        stMatrix: FloatArray,
        aspectRatio: Float,
        invert: Boolean = false
    ) {
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, mvpMatrix, 0)
        GLES20.glUniformMatrix4fv(stMatrixUniform, 1, false, stMatrix, 0)
        // The shader scales only the x of each vertex by this value. For example, 0.5 narrows the
        // quad to x in -0.5..0.5 before mvpMatrix is applied.
        GLES20.glUniform1f(cRatioUniform, aspectRatio)
        // invert selects the quad whose V coordinates are flipped.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, if(invert) vertexInvertBuffer else vertexNormalBuffer)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(
            position, VERTICES_DATA_POS_SIZE, GLES20.GL_FLOAT, false,
            VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_POS_OFFSET
        )
        GLES20.glEnableVertexAttribArray(textureCoordinate)
        GLES20.glVertexAttribPointer(
            textureCoordinate, VERTICES_DATA_UV_SIZE, GLES20.GL_FLOAT, false,
            VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_UV_OFFSET
        )
        // Unit 0 matches the sampler value set two lines below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(externalTexture, texName)
        GLES20.glUniform1i(imageTexture, 0)
        // draw video
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Resets the shared GL state so later draws on the same context do not inherit these
        // bindings.
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(textureCoordinate)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindTexture(externalTexture, 0)
    }

    companion object {
        /**
         * The buffer supplies only two UV floats, so GL fills z with 0 and w with 1, which lets
         * the 4x4 stMatrix apply a translation as well.
         */
        private const val PREVIEW_VERTEX_SHADER: String = """#version 300 es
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

        /**
         * GLSL ES 3.00 needs the essl3 external-image extension to sample a samplerExternalOES
         * with texture().
         */
        private const val PREVIEW_FRAGMENT_SHADER: String = """#version 300 es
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
