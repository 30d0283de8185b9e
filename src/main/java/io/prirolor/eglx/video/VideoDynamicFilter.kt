/*
 * Applies a per-pixel colour transform to a texture by blending a global and a local affine curve
 * with a weight map, all on the GPU. setDynamicParams copies three float tables into buffers and
 * enables drawing. setup must run first, on the GL thread, to resolve the three sampler uniforms.
 * Each onDraw then binds the input image on unit 0, re-uploads the tables as half-float textures
 * on units 1 to 3 through onDrawDynamic, and draws one quad. In the fragment shader each channel's
 * value picks interpolation nodes: global weights vary with value only, and local ones also with
 * screen position.
 */
package io.prirolor.eglx.video

import android.opengl.GLES20
import android.opengl.GLES30
import io.prirolor.eglx.egl.EglUtils
import java.nio.FloatBuffer

/**
 * Renders texName through per-channel global and local transforms mixed by a fusion map. The three
 * tables come from setDynamicParams and are uploaded on every draw, into textures made on the first.
 */
class VideoDynamicFilter :
        VideoBaseFilter(VERTEX_SHADER, DYNAMIC_FRAGMENT_SHADER) {

    /**
     * Sampler uniform locations, -1 until setup looks them up; GL ignores glUniform1i on location
     * -1, so drawing before setup leaves these samplers at their default unit.
     */
    private var globalUniform = -1
    private var localUniform = -1
    private var fusionUniform = -1
    /**
     * Staging buffers for the three tables; setDynamicParams fills them and each draw reads them
     * from position 0.
     */
    private val globalBuffer: FloatBuffer
    private val localBuffer: FloatBuffer
    private val fusionBuffer: FloatBuffer
    /**
     * Set by the first setDynamicParams call; until then onDraw returns without touching GL.
     */
    private var hasParams = false
    /**
     * Global, local and fusion texture names, in that order; all zero until the first
     * onDrawDynamic generates them, which is how that method tells they exist.
     */
    private val textures = IntArray(3)

    init {
        // Built once per filter and reused by every setDynamicParams call, so the tables never
        // outgrow these sizes.
        globalBuffer = EglUtils.createBuffer(globalSize)
        localBuffer = EglUtils.createBuffer(localSize)
        fusionBuffer = EglUtils.createBuffer(fusionSize)
    }

    /**
     * Uses program from the base setup, so super.setup() must come first; rewinding keeps any data
     * already staged readable from index 0.
     */
    override fun setup() {
        super.setup()
        globalUniform = GLES30.glGetUniformLocation(program, "globalTransform")
        localUniform = GLES30.glGetUniformLocation(program, "localTransform")
        fusionUniform = GLES30.glGetUniformLocation(program, "fusionTransform")
        globalBuffer.rewind()
        localBuffer.rewind()
        fusionBuffer.rewind()
    }

    /**
     * Draws texName through the filter into whatever framebuffer is bound. Must run on the thread
     * owning the GL context, after setup.
     */
    fun onDraw(texName: Int) {
        if (!hasParams) {
            return
        }

        GLES20.glUseProgram(program)

        // Bind vertex buffer and attributes
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexNormalBuffer)

        // Both attributes read the same interleaved vertex buffer, told apart by their offsets
        // within one stride.
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(
                position, VERTICES_DATA_POS_SIZE, GLES20.GL_FLOAT, false,
                VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_POS_OFFSET)

        GLES20.glEnableVertexAttribArray(textureCoordinate)
        GLES20.glVertexAttribPointer(
                textureCoordinate, VERTICES_DATA_UV_SIZE, GLES20.GL_FLOAT, false,
                VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_UV_OFFSET)

        // Unit 0 holds the image and onDrawDynamic takes units 1 to 3, so these unit numbers must
        // not overlap.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName)
        GLES20.glUniform1i(imageTexture, 0)

        // Bind dynamic filter textures
        onDrawDynamic()

        // Four vertices as a triangle strip form the quad; each covered fragment runs the
        // transform once.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(textureCoordinate)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        // glFinish blocks until the GPU has executed every queued command, so the output is
        // complete when onDraw returns, at the cost of stalling the caller.
        GLES20.glFinish()
    }

    private fun onDrawDynamic() {
        // Texture names are generated once, on the first draw, and reused; the data is still
        // re-uploaded on every call.
        if (textures[0] == 0) GLES30.glGenTextures(3, textures, 0)
        val globalTexure = textures[0]
        val localTexture = textures[1]
        val fusionTexture = textures[2]

        // global transform, 54x1 single channel
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
        // glTexImage2D reallocates storage and copies 54 floats each draw; R16F keeps them at half
        // precision. The shader reads texel 6*node + 2*channel + k, with k 0 for weight and 1 for
        // bias, so nine intensity nodes of six values fill the 54 texels; e.g. node 3, channel 1,
        // bias reads texel 21.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, globalTexure)
        EglUtils.setupSampler(GLES30.GL_TEXTURE_2D)
        GLES30.glTexImage2D(
                GLES30.GL_TEXTURE_2D, 0, GLES30.GL_R16F,
                54, 1, 0, GLES30.GL_RED, GLES20.GL_FLOAT, globalBuffer)
        GLES30.glUniform1i(globalUniform, 1)

        // local transform, 432x16 two-channel tuples
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2)
        // Each RG texel is a (weight, bias) pair. Texel x is 27*cellX + 3*node + channel and y is
        // cellY, so 16 cells of 9 nodes by 3 channels fill the 432 columns; e.g. cellY 2, cellX 3,
        // node 4, channel 1 reads texel (94, 2).
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, localTexture)
        EglUtils.setupSampler(GLES30.GL_TEXTURE_2D)
        GLES30.glTexImage2D(
                GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RG16F,
                432, 16, 0, GLES30.GL_RG, GLES20.GL_FLOAT, localBuffer)
        GLES30.glUniform1i(localUniform, 2)

        // fusion weights, 16x16 single channel
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3)
        // Sampled with texture() at the pixel's coordinate rather than texelFetch, so this weight
        // depends on the bound texture's filtering parameters, unlike the two tables above.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, fusionTexture)
        EglUtils.setupSampler(GLES30.GL_TEXTURE_2D)
        GLES30.glTexImage2D(
                GLES30.GL_TEXTURE_2D, 0, GLES30.GL_R16F,
                16, 16, 0, GLES30.GL_RED, GLES20.GL_FLOAT, fusionBuffer)
        GLES30.glUniform1i(fusionUniform, 3)
    }

    /**
     * Makes no GL calls; the data reaches the GPU on the next onDraw. Each put starts at position
     * 0, left there by the previous call or by setup. An array longer than the remaining space
     * throws BufferOverflowException before hasParams is set, and a shorter one leaves old values
     * in the tail.
     */
    fun setDynamicParams(globalMap: FloatArray, localMap: FloatArray, fusionMap: FloatArray) {
        // Resetting to 0 after put makes glTexImage2D read from the first element.
        globalBuffer
                .put(globalMap)
                .position(0)
        localBuffer
                .put(localMap)
                .position(0)
        fusionBuffer
                .put(fusionMap)
                .position(0)
        hasParams = true
    }

    companion object {
        /**
         * Passes position and texture coordinate through unchanged with no matrix, so the quad
         * covers exactly what the vertex positions give.
         */
        private const val VERTEX_SHADER = "" +
                "#version 300 es \n" +
                "in vec2 position;\n" +
                "in vec2 inputTextureCoordinate;\n" +
                "\n" +
                "out vec2 textureCoordinate;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    textureCoordinate = inputTextureCoordinate;\n" +
                "    gl_Position = vec4(position, 0.0, 1.0);\n" +
                "}"

        /**
         * Each channel value v is scaled by about 8 to pick node i, with j = i+1, and linear
         * weights vi = j - z and vj = z - i; e.g. v = 0.3 gives z about 2.4, i = 2, j = 3, vi 0.6,
         * vj 0.4. Clamping i to scale - 1 keeps j inside the table. The texture coordinate is
         * split the same way with scale about 15, giving cell indices up to 15. Global weight and
         * bias interpolate between two nodes per channel, and local ones trilinearly over eight
         * corners of cell and node.
         */
        private const val DYNAMIC_FRAGMENT_SHADER = "" +
                "#version 300 es \n" +
                "out highp vec4 outColor;\n" +
                "in highp vec2 textureCoordinate;\n" +
                "\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D globalTransform;\n" +
                "uniform sampler2D localTransform;\n" +
                "uniform sampler2D fusionTransform;\n" +
                "\n" +
                "highp float xy_scale = 15.0 - 1e-7;\n" +
                "highp float z_scale =  8.0 - 1e-7;\n " +
                "\n" +
                "struct interp4v\n" +
                "{\n" +
                "    ivec4 i;\n" +
                "    ivec4 j;\n" +
                "    highp vec4 vi;\n" +
                "    highp vec4 vj;\n" +
                "};\n " +
                "\n" +
                "struct interp2v\n" +
                "{\n" +
                "    ivec2 i;\n" +
                "    ivec2 j;\n" +
                "    highp vec2 vi;\n" +
                "    highp vec2 vj;\n" +
                "};\n " +
                "\n" +
                "interp4v get_interpolant(in highp vec4 v, in highp float scale, out interp4v s)\n" +
                "{\n" +
                "    highp vec4 z = v * scale;\n" +
                "    s.i  = ivec4(min(floor(z), vec4(scale - 1.0)));\n" +
                "    s.j  = s.i + ivec4(1, 1, 1, 1);\n" +
                "    s.vi = vec4(s.j) - z; // 1 - abs(y - i_a)\n" +
                "    s.vj = z - vec4(s.i); // 1 - abs(y - i_b)\n" +
                "    return s;\n" +
                "}\n " +
                "\n" +
                "void get_interpolant(in highp vec2 x, in highp float scale, out interp2v s)\n" +
                "{\n" +
                "    highp vec2 z = x * scale;\n" +
                "    s.i  = ivec2(min(floor(z), vec2(scale - 1.0)));\n" +
                "    s.j  = s.i + ivec2(1, 1);\n" +
                "    s.vi = vec2(s.j) - z; // 1 - abs(y - i_a)\n" +
                "    s.vj = z - vec2(s.i); // 1 - abs(y - i_b)\n" +
                "}\n " +
                "\n" +
                "highp float Gix(in int i, in int j, in int k)\n" +
                "{\n" +
                "    return texelFetch(globalTransform, ivec2(6*i + 2*j + k, 0), 0).r;\n" +
                "}\n" +
                "\n" +
                "// version expecting localTransform as GL_RG (tuples 432x16) instead of GL_RED\n" +
                "highp vec2 Lix(in int i, in int j, in int k, in int r)\n" +
                "{\n" +
                "    int stride = 432;\n" +
                "    int index = stride*i + 27*j + 3*k + r;\n" +
                "    int col = index/stride;\n" +
                "    int row = index - col * stride;\n" +
                "    highp vec4 temp = texelFetch(localTransform, ivec2(row, col), 0);\n" +
                "    return vec2(temp.r, temp.g);\n" +
                "}\n " +
                "\n" +
                "void get_local_params(\n" +
                "in interp2v xy, in interp4v z,\n" +
                "out highp vec4 local_w, out highp vec4 local_b)\n" +
                "{\n" +
                "    highp vec2 wb000_0 = Lix(xy.i.y, xy.i.x, z.i.r, 0);\n" +
                "    highp vec2 wb000_1 = Lix(xy.i.y, xy.i.x, z.i.g, 1);\n" +
                "    highp vec2 wb000_2 = Lix(xy.i.y, xy.i.x, z.i.b, 2);\n" +
                "    highp vec4 w000 = vec4(wb000_0.r, wb000_1.r, wb000_2.r, 1.0);\n" +
                "    highp vec4 b000 = vec4(wb000_0.g, wb000_1.g, wb000_2.g, 1.0);\n" +
                "\n" +
                "    // or just reuse wb000_0 ... ?\n" +
                "    highp vec2 wb001_0 = Lix(xy.i.y, xy.i.x, z.j.r, 0);\n" +
                "    highp vec2 wb001_1 = Lix(xy.i.y, xy.i.x, z.j.g, 1);\n" +
                "    highp vec2 wb001_2 = Lix(xy.i.y, xy.i.x, z.j.b, 2);\n" +
                "    highp vec4 w001 = vec4(wb001_0.r, wb001_1.r, wb001_2.r, 1.0);\n" +
                "    highp vec4 b001 = vec4(wb001_0.g, wb001_1.g, wb001_2.g, 1.0);\n" +
                "\n" +
                "    highp vec2 wb010_0 = Lix(xy.i.y, xy.j.x, z.i.r, 0);\n" +
                "    highp vec2 wb010_1 = Lix(xy.i.y, xy.j.x, z.i.g, 1);\n" +
                "    highp vec2 wb010_2 = Lix(xy.i.y, xy.j.x, z.i.b, 2);\n" +
                "    highp vec4 w010 = vec4(wb010_0.r, wb010_1.r, wb010_2.r, 1.0);\n" +
                "    highp vec4 b010 = vec4(wb010_0.g, wb010_1.g, wb010_2.g, 1.0);\n" +
                "\n" +
                "    highp vec2 wb011_0 = Lix(xy.i.y, xy.j.x, z.j.r, 0);\n" +
                "    highp vec2 wb011_1 = Lix(xy.i.y, xy.j.x, z.j.g, 1);\n" +
                "    highp vec2 wb011_2 = Lix(xy.i.y, xy.j.x, z.j.b, 2);\n" +
                "    highp vec4 w011 = vec4(wb011_0.r, wb011_1.r, wb011_2.r, 1.0);\n" +
                "    highp vec4 b011 = vec4(wb011_0.g, wb011_1.g, wb011_2.g, 1.0);\n" +
                "\n" +
                "    highp vec2 wb100_0 = Lix(xy.j.y, xy.i.x, z.i.r,0);\n" +
                "    highp vec2 wb100_1 = Lix(xy.j.y, xy.i.x, z.i.g, 1);\n" +
                "    highp vec2 wb100_2 = Lix(xy.j.y, xy.i.x, z.i.b, 2);\n" +
                "    highp vec4 w100 = vec4(wb100_0.r, wb100_1.r, wb100_2.r, 1.0);\n" +
                "    highp vec4 b100 = vec4(wb100_0.g, wb100_1.g, wb100_2.g, 1.0);\n" +
                "\n" +
                "    highp vec2 wb101_0 = Lix(xy.j.y, xy.i.x, z.j.r, 0);\n" +
                "    highp vec2 wb101_1 = Lix(xy.j.y, xy.i.x, z.j.g, 1);\n" +
                "    highp vec2 wb101_2 = Lix(xy.j.y, xy.i.x, z.j.b, 2);\n" +
                "    highp vec4 w101 = vec4(wb101_0.r, wb101_1.r, wb101_2.r, 1.0);\n" +
                "    highp vec4 b101 = vec4(wb101_0.g, wb101_1.g, wb101_2.g, 1.0);\n" +
                "\n" +
                "    highp vec2 wb110_0 = Lix(xy.j.y, xy.j.x, z.i.r, 0);\n" +
                "    highp vec2 wb110_1 = Lix(xy.j.y, xy.j.x, z.i.g, 1);\n" +
                "    highp vec2 wb110_2 = Lix(xy.j.y, xy.j.x, z.i.b, 2);\n" +
                "    highp vec4 w110 = vec4(wb110_0.r, wb110_1.r, wb110_2.r, 1.0);\n" +
                "    highp vec4 b110 = vec4(wb110_0.g, wb110_1.g, wb110_2.g, 1.0);\n" +
                "\n" +
                "    highp vec2 wb111_0 = Lix(xy.j.y, xy.j.x, z.j.r, 0);\n" +
                "    highp vec2 wb111_1 = Lix(xy.j.y, xy.j.x, z.j.g, 1);\n" +
                "    highp vec2 wb111_2 = Lix(xy.j.y, xy.j.x, z.j.b, 2);\n" +
                "    highp vec4 w111 = vec4(wb111_0.r, wb111_1.r, wb111_2.r, 1.0);\n" +
                "    highp vec4 b111 = vec4(wb111_0.g, wb111_1.g, wb111_2.g, 1.0);\n" +
                "    \n" +
                "    local_w = w000 * xy.vi.y * xy.vi.x * z.vi +\n" +
                "        w001 * xy.vi.y * xy.vi.x * z.vj +\n" +
                "        w010 * xy.vi.y * xy.vj.x * z.vi +\n" +
                "        w011 * xy.vi.y * xy.vj.x * z.vj +\n" +
                "        w100 * xy.vj.y * xy.vi.x * z.vi +\n" +
                "        w101 * xy.vj.y * xy.vi.x * z.vj +\n" +
                "        w110 * xy.vj.y * xy.vj.x * z.vi +\n" +
                "        w111 * xy.vj.y * xy.vj.x * z.vj;\n" +
                "\n" +
                "    local_b = b000 * xy.vi.y * xy.vi.x * z.vi +\n" +
                "        b001 * xy.vi.y * xy.vi.x * z.vj +\n" +
                "        b010 * xy.vi.y * xy.vj.x * z.vi +\n" +
                "        b011 * xy.vi.y * xy.vj.x * z.vj +\n" +
                "        b100 * xy.vj.y * xy.vi.x * z.vi +\n" +
                "        b101 * xy.vj.y * xy.vi.x * z.vj +\n" +
                "        b110 * xy.vj.y * xy.vj.x * z.vi +\n" +
                "        b111 * xy.vj.y * xy.vj.x * z.vj;\n" +
                "}\n" +
                "\n" +
                "void get_global_params(in interp4v z, out highp vec4 global_w, out highp vec4 global_b)\n" +
                "{\n" +
                "    highp vec4 w0 = vec4(Gix(z.i.r, 0, 0), Gix(z.i.g, 1, 0), Gix(z.i.b, 2, 0), 1.0);\n" +
                "    highp vec4 w1 = vec4(Gix(z.j.r, 0, 0), Gix(z.j.g, 1, 0), Gix(z.j.b, 2, 0), 1.0);\n" +
                "\n" +
                "    highp vec4 b0 = vec4(Gix(z.i.r, 0, 1), Gix(z.i.g, 1, 1), Gix(z.i.b, 2, 1), 1.0);\n" +
                "    highp vec4 b1 = vec4(Gix(z.j.r, 0, 1), Gix(z.j.g, 1, 1), Gix(z.j.b, 2, 1), 1.0);\n" +
                "\n" +
                "    global_w = w0 * z.vi + w1 * z.vj;\n" +
                "    global_b = b0 * z.vi + b1 * z.vj;\n" +
                "}\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    highp vec4 input_value;\n" +
                "    highp vec4 global_value;\n" +
                "    highp vec4 local_value;\n" +
                "    highp vec4 global_w;\n" +
                "    highp vec4 global_b;\n" +
                "    highp vec4 local_w;\n" +
                "    highp vec4 local_b;\n" +
                "    highp vec4 fusion_w;\n" +
                "    interp2v xy;\n" +
                "    interp4v z;\n" +
                "    highp vec4 mix_value;\n" +
                "    highp vec4 clamp_value;\n" +
                "    \n" +
                "    \n" +
                "    input_value = texture(inputImageTexture, textureCoordinate);\n" +
                "    fusion_w = texture(fusionTransform, textureCoordinate);\n" +
                "    fusion_w = vec4(fusion_w.r, fusion_w.r, fusion_w.r, 1);\n" +
                "    \n" +
                "    get_interpolant(textureCoordinate, xy_scale, xy);\n" +
                "    get_interpolant(input_value, z_scale, z);\n" +
                "    get_global_params(z, global_w, global_b);\n" +
                "    get_local_params(xy, z, local_w, local_b);\n" +
                "    \n" +
                "    global_value = global_w * input_value + global_b;\n" +
                "    local_value = local_w * input_value + local_b;\n" +
                "    mix_value = mix(global_value, local_value, fusion_w);\n" +
                "    \n" +
                "    clamp_value = clamp(mix_value, 0.0, 1.0);\n" +
                "    \n" +
                "    outColor = clamp_value;\n" +
                "\n" +
                "}"

        /**
         * Each size is the float count its upload reads times FLOAT_SIZE: 432*16*2 = 13824 floats
         * gives 55296, 54 gives 216 and 16*16 = 256 gives 1024. The sizes in onDrawDynamic must
         * change together with these.
         */
        private const val localSize = 55296
        private const val globalSize = 54 * 2 * 2
        private const val fusionSize = 1024
        private const val FLOAT_SIZE = 4
    }
}
