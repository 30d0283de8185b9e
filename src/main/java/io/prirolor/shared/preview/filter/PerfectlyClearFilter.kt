/*
 * Supplies BaseFilter with a GLSL ES 3.00 shader pair that copies the input texture to the output
 * unchanged, using the attribute and uniform names BaseFilter looks up.
 */
package io.prirolor.shared.preview.filter

class PerfectlyClearFilter() : BaseFilter(PFC_VERTEX_SHADER, PFC_FRAGMENT_SHADER) {

    companion object {

        /**
         * The #version line must open the source, so the raw string starts with it directly.
         */
        private const val PFC_VERTEX_SHADER: String = """#version 300 es 
            in vec2 position;
            in vec2 inputTextureCoordinate;
            
            out vec2 textureCoordinate;
            
            void main()
            {
                textureCoordinate = inputTextureCoordinate;
                gl_Position = vec4(position, 0.0, 1.0);
            }"""

        private const val PFC_FRAGMENT_SHADER: String = """#version 300 es 
            out highp vec4 outColor;
            in highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;

            void main()
            {
                outColor = texture(inputImageTexture, textureCoordinate);
            }"""

    }

}
