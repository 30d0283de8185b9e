/*
 * Applies a per-pixel color transform to an input texture with an OpenGL ES 3.0 program, where
 * each channel becomes weight times input plus bias. A global table gives weight and bias per
 * channel at 9 input-level knots, a local table gives them per cell of a 16 by 16 image grid, and
 * a 16 by 16 fusion map blends the two results per pixel. Callers run ifNeedInit with the GL
 * context current, pass the tables to setDynamicParams, optionally scale them toward identity with
 * tweak, then call onDraw each frame. onDraw uploads the tables from the shared direct buffers as
 * textures on units 1 to 3 before drawing.
 */
package io.prirolor.eglx.image

import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLES30
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class DynamicFilter {

    /**
     * In the fragment shader, get_interpolant caps the lower index at scale minus 1, so an input
     * of exactly 1.0 uses the last segment with vi near 0 and vj near 1 rather than reading past
     * the last knot. Weight and bias vectors carry 1 in their alpha lane, so alpha comes out as
     * input alpha plus 1 and clamps to 1 for any alpha of zero or more.
     */
    companion object {
        /**
         * Passes each 2D position through with z 0 and w 1 and forwards the texture coordinate;
         * the attribute names must match the strings looked up in init.
         */
        private const val DYNAMIC_VERTEX_SHADER =
            "#version 300 es \n" +
                    "            in vec2 position;\n" +
                    "            in vec2 inputTextureCoordinate;\n" +
                    "            \n" +
                    "            out vec2 textureCoordinate;\n" +
                    "            \n" +
                    "            void main()\n" +
                    "            {\n" +
                    "                textureCoordinate = inputTextureCoordinate;\n" +
                    "                gl_Position = vec4(position, 0.0, 1.0);\n" +
                    "            }"

        /**
         * Per pixel, each input channel picks a segment between two of 9 level knots (z_scale),
         * and the texture coordinate picks a cell between two of 16 grid lines (xy_scale). Global
         * weight and bias are blended linearly between the two knots; local ones are blended
         * trilinearly over the eight (row, column, knot) corners. Each gives weight times input
         * plus bias, mix takes the fusion red value as the local share, and the result is clamped
         * to 0..1. Example: coordinate x 0.5 gives z 7.5, i 7, j 8, vi 0.5, vj 0.5.
         */
        private const val DYNAMIC_FRAGMENT_SHADER =
            "#version 300 es \n" +
                    "            out highp vec4 outColor;\n" +
                    "            in highp vec2 textureCoordinate;\n" +
                    "            uniform sampler2D inputImageTexture;\n" +
                    "            uniform sampler2D globalTransform;\n" +
                    "            uniform sampler2D localTransform;\n" +
                    "            uniform sampler2D fusionTransform;\n" +
                    "            \n" +
                    "            highp float xy_scale = 15.0 - 1e-7;\n" +
                    "            highp float z_scale =  8.0 - 1e-7;\n " +
                    "\n" +
                    "            struct interp4v\n" +
                    "            {\n" +
                    "                ivec4 i;\n" +
                    "                ivec4 j;\n" +
                    "                highp vec4 vi;\n" +
                    "                highp vec4 vj;\n" +
                    "            };\n " +
                    "\n" +
                    "            struct interp2v\n" +
                    "            {\n" +
                    "                ivec2 i;\n" +
                    "                ivec2 j;\n" +
                    "                highp vec2 vi;\n" +
                    "                highp vec2 vj;\n" +
                    "            };\n " +
                    "\n" +
                    "            interp4v get_interpolant(in highp vec4 v, in highp float scale, out interp4v s)\n" +
                    "            {\n" +
                    "                highp vec4 z = v * scale;\n" +
                    "                s.i  = ivec4(min(floor(z), vec4(scale - 1.0)));\n" +
                    "                s.j  = s.i + ivec4(1, 1, 1, 1);\n" +
                    "                s.vi = vec4(s.j) - z; // 1 - abs(y - i_a)\n" +
                    "                s.vj = z - vec4(s.i); // 1 - abs(y - i_b)\n" +
                    "                return s;\n" +
                    "            }\n " +
                    "\n" +
                    "            void get_interpolant(in highp vec2 x, in highp float scale, out interp2v s)\n" +
                    "            {\n" +
                    "                highp vec2 z = x * scale;\n" +
                    "                s.i  = ivec2(min(floor(z), vec2(scale - 1.0)));\n" +
                    "                s.j  = s.i + ivec2(1, 1);\n" +
                    "                s.vi = vec2(s.j) - z; // 1 - abs(y - i_a)\n" +
                    "                s.vj = z - vec2(s.i); // 1 - abs(y - i_b)\n" +
                    "            }\n " +
                    "\n" +
                    "            highp float Gix(in int i, in int j, in int k)\n" +
                    "            {\n" +
                    "                return texelFetch(globalTransform, ivec2(6*i + 2*j + k, 0), 0).r;\n" +
                    "            }\n" +
                    "            \n" +
                    "            // version expecting localTransform as GL_RG (tuples 432x16) instead of GL_RED\n" +
                    "            highp vec2 Lix(in int i, in int j, in int k, in int r)\n" +
                    "            {\n" +
                    "                int stride = 432;\n" +
                    "                int index = stride*i + 27*j + 3*k + r;\n" +
                    "                int col = index/stride;\n" +
                    "                int row = index - col * stride;\n" +
                    "                highp vec4 temp = texelFetch(localTransform, ivec2(row, col), 0);\n" +
                    "                return vec2(temp.r, temp.g);\n" +
                    "            }\n" +
                    "            \n" +
                    "            void get_local_params(in interp2v xy, in interp4v z, out highp vec4 local_w, out highp vec4 local_b)\n" +
                    "            {\n" +
                    "                highp vec2 wb000_0 = Lix(xy.i.y, xy.i.x, z.i.r, 0);\n" +
                    "                highp vec2 wb000_1 = Lix(xy.i.y, xy.i.x, z.i.g, 1);\n" +
                    "                highp vec2 wb000_2 = Lix(xy.i.y, xy.i.x, z.i.b, 2);\n" +
                    "                highp vec4 w000 = vec4(wb000_0.r, wb000_1.r, wb000_2.r, 1.0);\n" +
                    "                highp vec4 b000 = vec4(wb000_0.g, wb000_1.g, wb000_2.g, 1.0);\n" +
                    "            \n" +
                    "                // or just reuse wb000_0 ... ?\n" +
                    "                highp vec2 wb001_0 = Lix(xy.i.y, xy.i.x, z.j.r, 0);\n" +
                    "                highp vec2 wb001_1 = Lix(xy.i.y, xy.i.x, z.j.g, 1);\n" +
                    "                highp vec2 wb001_2 = Lix(xy.i.y, xy.i.x, z.j.b, 2);\n" +
                    "                highp vec4 w001 = vec4(wb001_0.r, wb001_1.r, wb001_2.r, 1.0);\n" +
                    "                highp vec4 b001 = vec4(wb001_0.g, wb001_1.g, wb001_2.g, 1.0);\n" +
                    "            \n" +
                    "                highp vec2 wb010_0 = Lix(xy.i.y, xy.j.x, z.i.r, 0);\n" +
                    "                highp vec2 wb010_1 = Lix(xy.i.y, xy.j.x, z.i.g, 1);\n" +
                    "                highp vec2 wb010_2 = Lix(xy.i.y, xy.j.x, z.i.b, 2);\n" +
                    "                highp vec4 w010 = vec4(wb010_0.r, wb010_1.r, wb010_2.r, 1.0);\n" +
                    "                highp vec4 b010 = vec4(wb010_0.g, wb010_1.g, wb010_2.g, 1.0);\n" +
                    "            \n" +
                    "                highp vec2 wb011_0 = Lix(xy.i.y, xy.j.x, z.j.r, 0);\n" +
                    "                highp vec2 wb011_1 = Lix(xy.i.y, xy.j.x, z.j.g, 1);\n" +
                    "                highp vec2 wb011_2 = Lix(xy.i.y, xy.j.x, z.j.b, 2);\n" +
                    "                highp vec4 w011 = vec4(wb011_0.r, wb011_1.r, wb011_2.r, 1.0);\n" +
                    "                highp vec4 b011 = vec4(wb011_0.g, wb011_1.g, wb011_2.g, 1.0);\n" +
                    "            \n" +
                    "                highp vec2 wb100_0 = Lix(xy.j.y, xy.i.x, z.i.r,0);\n" +
                    "                highp vec2 wb100_1 = Lix(xy.j.y, xy.i.x, z.i.g, 1);\n" +
                    "                highp vec2 wb100_2 = Lix(xy.j.y, xy.i.x, z.i.b, 2);\n" +
                    "                highp vec4 w100 = vec4(wb100_0.r, wb100_1.r, wb100_2.r, 1.0);\n" +
                    "                highp vec4 b100 = vec4(wb100_0.g, wb100_1.g, wb100_2.g, 1.0);\n" +
                    "            \n" +
                    "                highp vec2 wb101_0 = Lix(xy.j.y, xy.i.x, z.j.r, 0);\n" +
                    "                highp vec2 wb101_1 = Lix(xy.j.y, xy.i.x, z.j.g, 1);\n" +
                    "                highp vec2 wb101_2 = Lix(xy.j.y, xy.i.x, z.j.b, 2);\n" +
                    "                highp vec4 w101 = vec4(wb101_0.r, wb101_1.r, wb101_2.r, 1.0);\n" +
                    "                highp vec4 b101 = vec4(wb101_0.g, wb101_1.g, wb101_2.g, 1.0);\n" +
                    "            \n" +
                    "                highp vec2 wb110_0 = Lix(xy.j.y, xy.j.x, z.i.r, 0);\n" +
                    "                highp vec2 wb110_1 = Lix(xy.j.y, xy.j.x, z.i.g, 1);\n" +
                    "                highp vec2 wb110_2 = Lix(xy.j.y, xy.j.x, z.i.b, 2);\n" +
                    "                highp vec4 w110 = vec4(wb110_0.r, wb110_1.r, wb110_2.r, 1.0);\n" +
                    "                highp vec4 b110 = vec4(wb110_0.g, wb110_1.g, wb110_2.g, 1.0);\n" +
                    "            \n" +
                    "                highp vec2 wb111_0 = Lix(xy.j.y, xy.j.x, z.j.r, 0);\n" +
                    "                highp vec2 wb111_1 = Lix(xy.j.y, xy.j.x, z.j.g, 1);\n" +
                    "                highp vec2 wb111_2 = Lix(xy.j.y, xy.j.x, z.j.b, 2);\n" +
                    "                highp vec4 w111 = vec4(wb111_0.r, wb111_1.r, wb111_2.r, 1.0);\n" +
                    "                highp vec4 b111 = vec4(wb111_0.g, wb111_1.g, wb111_2.g, 1.0);\n" +
                    "                \n" +
                    "                local_w = w000 * xy.vi.y * xy.vi.x * z.vi +\n" +
                    "                w001 * xy.vi.y * xy.vi.x * z.vj +\n" +
                    "                w010 * xy.vi.y * xy.vj.x * z.vi +\n" +
                    "                w011 * xy.vi.y * xy.vj.x * z.vj +\n" +
                    "                w100 * xy.vj.y * xy.vi.x * z.vi +\n" +
                    "                w101 * xy.vj.y * xy.vi.x * z.vj +\n" +
                    "                w110 * xy.vj.y * xy.vj.x * z.vi +\n" +
                    "                w111 * xy.vj.y * xy.vj.x * z.vj;\n" +
                    "            \n" +
                    "                local_b = b000 * xy.vi.y * xy.vi.x * z.vi +\n" +
                    "                b001 * xy.vi.y * xy.vi.x * z.vj +\n" +
                    "                b010 * xy.vi.y * xy.vj.x * z.vi +\n" +
                    "                b011 * xy.vi.y * xy.vj.x * z.vj +\n" +
                    "                b100 * xy.vj.y * xy.vi.x * z.vi +\n" +
                    "                b101 * xy.vj.y * xy.vi.x * z.vj +\n" +
                    "                b110 * xy.vj.y * xy.vj.x * z.vi +\n" +
                    "                b111 * xy.vj.y * xy.vj.x * z.vj;\n" +
                    "            }\n" +
                    "\n" +
                    "            void get_global_params(in interp4v z, out highp vec4 global_w, out highp vec4 global_b)\n" +
                    "            {\n" +
                    "                highp vec4 w0 = vec4(Gix(z.i.r, 0, 0), Gix(z.i.g, 1, 0), Gix(z.i.b, 2, 0), 1.0);\n" +
                    "                highp vec4 w1 = vec4(Gix(z.j.r, 0, 0), Gix(z.j.g, 1, 0), Gix(z.j.b, 2, 0), 1.0);\n" +
                    "                \n" +
                    "                highp vec4 b0 = vec4(Gix(z.i.r, 0, 1), Gix(z.i.g, 1, 1), Gix(z.i.b, 2, 1), 1.0);\n" +
                    "                highp vec4 b1 = vec4(Gix(z.j.r, 0, 1), Gix(z.j.g, 1, 1), Gix(z.j.b, 2, 1), 1.0);\n" +
                    "                \n" +
                    "                global_w = w0 * z.vi + w1 * z.vj;\n" +
                    "                global_b = b0 * z.vi + b1 * z.vj;\n" +
                    "            }\n" +
                    "\n" +
                    "            void main()\n" +
                    "            {\n" +
                    "                highp vec4 input_value;\n" +
                    "                highp vec4 global_value;\n" +
                    "                highp vec4 local_value;\n" +
                    "                highp vec4 global_w;\n" +
                    "                highp vec4 global_b;\n" +
                    "                highp vec4 local_w;\n" +
                    "                highp vec4 local_b;\n" +
                    "                highp vec4 fusion_w;\n" +
                    "                interp2v xy;\n" +
                    "                interp4v z;\n" +
                    "                highp vec4 mix_value;\n" +
                    "                highp vec4 clamp_value;\n" +
                    "                \n" +
                    "                \n" +
                    "                input_value = texture(inputImageTexture, textureCoordinate);\n" +
                    "                fusion_w = texture(fusionTransform, textureCoordinate);\n" +
                    "                fusion_w = vec4(fusion_w.r, fusion_w.r, fusion_w.r, 1);\n" +
                    "                \n" +
                    "                get_interpolant(textureCoordinate, xy_scale, xy);\n" +
                    "                get_interpolant(input_value, z_scale, z);\n" +
                    "                get_global_params(z, global_w, global_b);\n" +
                    "                get_local_params(xy, z, local_w, local_b);\n" +
                    "                \n" +
                    "                global_value = global_w * input_value + global_b;\n" +
                    "                local_value = local_w * input_value + local_b;\n" +
                    "                mix_value = mix(global_value, local_value, fusion_w);\n" +
                    "                clamp_value = clamp(mix_value, 0.0, 1.0);\n" +
                    "                outColor = clamp_value;\n" +
                    "            }"

        // Buffer sizes in bytes
        private const val globalSize = 9 * 3 * 8
        /**
         * The local table is 432 by 16 texels of (weight, bias): 16 rows, 16 columns, 9 knots and
         * 3 channels, so 13824 floats or 55296 bytes. Lix reads texel 27*column + 3*knot + channel
         * in its row; in the float array that is 864*row + 54*column + 6*knot + 2*channel, plus 1
         * for the bias.
         */
        private const val localSize = 55296
        /**
         * 16 by 16 single floats, so 256 floats or 1024 bytes.
         */
        private const val fusionSize = 1024
    }

    /**
     * Holds 54 floats (216 bytes) with the weight at 6*knot + 2*channel and the bias right after,
     * matching Gix. Each buffer is allocated on first use, direct and in native byte order.
     */
    private val globalBuffer: FloatBuffer by lazy {
        createBuffer(globalSize)
    }
    private val localBuffer: FloatBuffer by lazy {
        createBuffer(localSize)
    }
    private val fusionBuffer: FloatBuffer by lazy {
        createBuffer(fusionSize)
    }

    private var isInitialized = false
    var program = -1
        private set
    private var attribPosition = -1
    private var uniformTexture = -1
    private var attribTextureCoordinate = -1

    /**
     * Sampler locations for the three table textures, pointed at units 1, 2 and 3 in onDrawTask.
     */
    private var globalUniform = -1
    /**
     * -1 means no texture names exist yet; onDrawTask generates all three together on its first
     * call with params.
     */
    private var globalTexture = -1
    private var localUniform = -1
    private var localTexture = -1
    private var fusionUniform = -1
    private var fusionTexture = -1
    /**
     * Kept so tweak always starts from the values given to setDynamicParams; no table is uploaded
     * until all three are set.
     */
    private var globalMap: FloatArray? = null
    private var localMap: FloatArray? = null
    private var fusionMap: FloatArray? = null

    /**
     * Can be called before every draw; after the first init it does nothing.
     */
    fun ifNeedInit() {
        if (!isInitialized) {
            init()
        }
    }

    /**
     * Locations are looked up by the names in the shader sources; a name the program lacks gives
     * -1.
     */
    private fun init() {
        // Both sources declare GLSL ES 3.00, so the current context must be OpenGL ES 3.0 or
        // later.
        program = DynamicEglUtils.loadProgram(DYNAMIC_VERTEX_SHADER, DYNAMIC_FRAGMENT_SHADER)
        attribPosition = GLES20.glGetAttribLocation(program, "position")
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate")
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture")
        globalUniform = GLES30.glGetUniformLocation(program, "globalTransform")
        localUniform = GLES30.glGetUniformLocation(program, "localTransform")
        fusionUniform = GLES30.glGetUniformLocation(program, "fusionTransform")

        // Touch the lazy buffers so they are allocated up front
        globalBuffer.capacity()
        localBuffer.capacity()
        fusionBuffer.capacity()

        isInitialized = true
    }

    /**
     * Draws one quad as a 4-vertex triangle strip, so cubeBuffer and textureBuffer each need at
     * least 8 floats, x and y per vertex. The input image goes on unit 0 and the tables, when set,
     * on units 1 to 3.
     */
    fun onDraw(textureId: Int, cubeBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        // Before init or without an input texture the call returns before touching any GL state.
        if (!isInitialized || textureId == -1) {
            return
        }

        // Activate program
        GLES20.glUseProgram(program)

        // Prepare vertex data
        cubeBuffer.position(0)
        // The attribute pointers read client memory from the buffer's current position, which is
        // why each buffer is rewound to 0 first.
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer)
        GLES20.glEnableVertexAttribArray(attribPosition)

        textureBuffer.position(0)
        GLES20.glVertexAttribPointer(
            attribTextureCoordinate,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            textureBuffer
        )
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate)

        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLES20.glUniform1i(uniformTexture, 0)
        }

        // Must follow glUseProgram, since glUniform1i sets uniforms on the program currently in
        // use.
        onDrawTask()

        //  Draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Only logs an error code; cleanup below runs either way.
        checkEglError()

        // Clean
        GLES20.glDisableVertexAttribArray(attribPosition)
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate)
        // Unbinds the 2D texture on the active unit, which after onDrawTask with params is unit 3.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

    }

    /**
     * Uploads all three tables from their buffers on every call, so changes made by
     * setDynamicParams or tweak show on the next draw.
     */
    private fun onDrawTask() {
        if (!isParamsExists()) {
            return
        }

        // Units 1 to 3 are used because unit 0 holds the input image. Texture names are
        // generated on the first draw that has params and re-uploaded on every draw.
        if (globalTexture == -1) {
            // The names are generated once and reused; later draws only re-specify storage with
            // glTexImage2D.
            val texture = IntArray(3)
            GLES30.glGenTextures(3, texture, 0)
            globalTexture = texture[0]
            localTexture = texture[1]
            fusionTexture = texture[2]
        }

        // Global
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, globalTexture)
        // Parameters belong to each texture, so they follow each bind. Gix and Lix use texelFetch,
        // which ignores filtering, while the fusion map is read with texture and so is filtered
        // linearly.
        setupTexParameter()
        // 54 by 1 single-channel texture stored as 16-bit floats, read from the 54 floats in
        // globalBuffer.
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            GLES30.GL_R16F,
            54,
            1,
            0,
            GLES30.GL_RED,
            GLES30.GL_FLOAT,
            globalBuffer
        )
        GLES30.glUniform1i(globalUniform, 1)

        // Local
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, localTexture)
        setupTexParameter()
        // 432 by 16 two-channel texture: red is the weight and green the bias that Lix returns.
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            GLES30.GL_RG16F,
            432,
            16,
            0,
            GLES30.GL_RG,
            GLES30.GL_FLOAT,
            localBuffer
        )
        GLES30.glUniform1i(localUniform, 2)

        // Fusion
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, fusionTexture)
        setupTexParameter()
        // 16 by 16 fusion map; the shader uses only its red value as the local share in mix.
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            GLES30.GL_R16F,
            16,
            16,
            0,
            GLES30.GL_RED,
            GLES30.GL_FLOAT,
            fusionBuffer
        )
        GLES30.glUniform1i(fusionUniform, 3)
    }

    /**
     * Acts on whatever texture is bound to the active unit, so it must come after glBindTexture.
     */
    private fun setupTexParameter() {
        GLES30.glTexParameterf(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR.toFloat()
        )
        GLES30.glTexParameterf(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MAG_FILTER,
            GLES30.GL_LINEAR.toFloat()
        )
        GLES30.glTexParameterf(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_S,
            GLES30.GL_CLAMP_TO_EDGE.toFloat()
        )
        GLES30.glTexParameterf(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_T,
            GLES30.GL_CLAMP_TO_EDGE.toFloat()
        )
    }

    /**
     * Arrays are kept by reference and copied into the direct buffers. Each put starts at the
     * buffer's position, which the writers here reset to 0, and throws BufferOverflowException for
     * arrays longer than 54, 13824 or 256 floats; a shorter one leaves the rest of the buffer as
     * it was.
     */
    fun setDynamicParams(globalMap: FloatArray, localMap: FloatArray, fusionMap: FloatArray) {
        this.globalMap = globalMap
        this.localMap = localMap
        this.fusionMap = fusionMap

        globalBuffer.put(globalMap).position(0)
        localBuffer.put(localMap).position(0)
        fusionBuffer.put(fusionMap).position(0)
    }

    /**
     * Strength 1 uploads the stored tables unchanged; 0 gives weight 1 and bias 0 everywhere, so
     * both global and local results pass the input through. Without params it returns before
     * checking strength.
     */
    fun tweak(strength: Float) {
        if (!isParamsExists()) {
            return
        }

        // Values outside 0 to 1, and NaN, throw IllegalArgumentException.
        require(strength in 0.0..1.0) { "Strength must be in range 0 to 1" }

        // Cloning keeps tweaks from compounding: each call scales the original arrays, not the
        // last result.
        val globalMapClone =  globalMap!!.clone()
        val localMapClone = localMap!!.clone()

        tweakGlobalCurve(globalMapClone, strength)
        tweakLocalCurve(localMapClone, strength)

        globalBuffer.put(globalMapClone).position(0)
        localBuffer.put(localMapClone).position(0)
        // The fusion buffer is only rewound; its values stay as last set.
        fusionBuffer.position(0)
    }

    /**
     * Applies the global rule to each of the 256 grid cells, each a 54-float run with the global
     * layout. Example: row 1, column 2 starts at 864 + 108 = 972 and covers floats 972 to 1025.
     */
    private fun tweakLocalCurve(map: FloatArray, strength: Float): FloatArray {
        // Local
        val subRangeCount = 16
        val subRange = 54

        for (row in 0 until subRangeCount) {
            for (column in 0 until subRangeCount) {
                val subMap = 864 * row + 54 * column
                val section = map.copyOfRange(subMap, subMap + 54)
                // tweakGlobalCurve edits the copied section and returns it, and the loop writes it
                // back, so map itself is changed in place.
                val tweak = tweakGlobalCurve(section, strength)
                for (index in 0 until subRange) {
                    map[subMap + index] = tweak[index]
                }
            }
        }

        return map
    }

    /**
     * Edits map in place and returns the same array. Rows are the 9 knots and blocks the 3
     * channels: weight moves to w*s + (1 - s) and bias to b*s. Example: weight 1.4 and bias 0.1 at
     * strength 0.5 become 0.7 + 0.5 = 1.2 and 0.05.
     */
    private fun tweakGlobalCurve(map: FloatArray, strength: Float): FloatArray {
        // Global
        val subRangeCount = 9
        for (row in 0 until subRangeCount) {
            for (block in 0 until 3) {
                map[6 * row + 2 * block] =
                    map[6 * row + 2 * block] * strength + (1 - strength) // X = scale
                map[6 * row + 2 * block + 1] *= strength // y = bias
            }
        }
        return map
    }

    /**
     * size is in bytes; the float view holds size / 4 floats.
     */
    private fun createBuffer(size: Int): FloatBuffer {
        val byteBuffer = ByteBuffer.allocateDirect(size).apply {
            order(ByteOrder.nativeOrder())
        }
        return byteBuffer.asFloatBuffer()
    }

    /**
     * Needs the context that created the program to be current.
     */
    fun release() {
        GLES20.glDeleteProgram(program)
    }

    /**
     * True only after setDynamicParams has run, since it sets all three together.
     */
    private fun isParamsExists() = globalMap != null && localMap != null && fusionMap != null

    /**
     * eglGetError returns and clears the thread's last EGL error; anything but EGL_SUCCESS is
     * logged in hex.
     */
    private fun checkEglError() {
        val error = EGL14.eglGetError()
        if (error != EGL14.EGL_SUCCESS) {
            Log.e("DynamicFilter", ": EGL error: 0x${Integer.toHexString(error)}")
        }
    }
}
