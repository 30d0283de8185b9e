/*
 * Applies a per-pixel color transform on the GPU. It blends a global set of per-channel weight and
 * bias tables with a 16x16 grid of local tables, weighted per pixel by a 16x16 fusion map.
 * setDynamicParams copies the three float maps into direct buffers. Each onDrawTask run re-uploads
 * those buffers as float textures on units 1 to 3 and points the shader samplers at them. The
 * fragment shader indexes the tables by each input channel's value and by the texture coordinate.
 * tweak rewrites the global and local buffers from the stored originals, pulling them toward
 * identity.
 */
package io.prirolor.shared.preview.filter

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Expects init before drawing, because init looks up the sampler uniforms. setDynamicParams must
 * run before any draw or tweak has an effect. tweak can then be called any number of times, since
 * it always starts from the maps stored by setDynamicParams.
 */
class DynamicFilter : BaseFilter(
    DYNAMIC_VERTEX_SHADER,
    DYNAMIC_FRAGMENT_SHADER
) {

    /**
     * These hold the original arrays passed to setDynamicParams. tweak works on clones of
     * globalMap and localMap, so repeated tweaks never compound. All three are assigned together,
     * which isParamsExists relies on.
     */
    private var globalMap: FloatArray? = null
    private var localMap: FloatArray? = null
    /**
     * Only read by isParamsExists; the fusion values themselves reach the GPU through
     * fusionBuffer.
     */
    private var fusionMap: FloatArray? = null

    /**
     * Direct buffers that glTexImage2D reads from their current position, which is why every put
     * is followed by position(0). They are created on first access, and init touches them so the
     * allocation happens there.
     */
    private val globalBuffer by lazy { createBuffer(globalSize) }
    private val localBuffer by lazy { createBuffer(localSize) }
    private val fusionBuffer by lazy { createBuffer(fusionSize) }

    /**
     * Locations stay -1 until init. GL ignores glUniform1i on location -1, so a sampler missing
     * from the compiled shader raises no error.
     */
    private var globalUniform = -1
    /**
     * -1 means no name has been generated yet; onDrawTask tests only globalTexture and fills all
     * three names at once.
     */
    private var globalTexture = -1

    private var localUniform = -1
    private var localTexture = -1

    private var fusionUniform = -1
    private var fusionTexture = -1

    override fun init() {
        super.init()
        // Uniform lookups need the linked program, so they must come after super.init().
        globalUniform = GLES30.glGetUniformLocation(program, "globalTransform")
        localUniform = GLES30.glGetUniformLocation(program, "localTransform")
        fusionUniform = GLES30.glGetUniformLocation(program, "fusionTransform")
        // The results are discarded; these calls only force the lazy buffer allocations.
        globalBuffer.capacity()
        localBuffer.capacity()
        fusionBuffer.capacity()
    }

    override fun onDrawTask() {
        // Returning here also skips binding and uniform setup, so this class attaches nothing to
        // units 1 to 3 until setDynamicParams has run.
        if (!isParamsExists()) {
            return
        }
        // Texture names are generated on the first draw that has params and reused afterwards.
        if (globalTexture == -1) {
            val textures = IntArray(3)
            GLES30.glGenTextures(3, textures, 0)
            globalTexture = textures[0]
            localTexture = textures[1]
            fusionTexture = textures[2]
        }

        // Unit 1 carries the global table; the index passed to glUniform1i below must match the
        // unit chosen here.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, globalTexture)
        setupTexParameter()
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST)
        // 54x1 R32F texels hold the 54 global floats, one per texel, matching Gix's 6*i + 2*j + k
        // index: 9 nodes times 3 channels times a weight and bias pair. The full buffer is
        // uploaded again on every draw, so a tweak shows up on the next frame.
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D, 0, GLES30.GL_R32F, 54, 1,
            0, GLES30.GL_RED, GLES30.GL_FLOAT, globalBuffer
        )
        // Sampler uniforms take the texture unit index, not the texture name.
        GLES30.glUniform1i(globalUniform, 1)

        GLES30.glActiveTexture(GLES30.GL_TEXTURE2)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, localTexture)
        setupTexParameter()
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST)
        // 432x16 RG32F texels hold the 13824 local floats as weight/bias pairs: one texel row per
        // grid row, 27 texels per grid column. Example: Lix(1, 2, 3, 0) gives index 432 + 54 + 9 =
        // 495, which is texel x 63, y 1.
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RG32F, 432, 16,
            0, GLES30.GL_RG, GLES30.GL_FLOAT, localBuffer
        )
        GLES30.glUniform1i(localUniform, 2)

        GLES30.glActiveTexture(GLES30.GL_TEXTURE3)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, fusionTexture)
        setupTexParameter()
        // Single-channel 16x16 fusion weights are uploaded from 32-bit floats into R16F, which GL
        // ES 3.0 accepts. R16F can be linearly filtered, so the shader's texture() call blends
        // neighbouring cells.
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_R16F, 16, 16,
            0, GLES30.GL_RED, GLES30.GL_FLOAT, fusionBuffer
        )
        GLES30.glUniform1i(fusionUniform, 3)
    }

    /**
     * globalTransform and localTransform are read with texelFetch and are switched to nearest
     * filtering after this call, since 32-bit float formats are not filterable. Only
     * fusionTransform, read with texture(), keeps these settings.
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

        // Clamping to the edge keeps linear sampling of the fusion map from wrapping to the
        // opposite border near the image edges.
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
     * The arrays are stored by reference, not copied. Later caller edits to them change what tweak
     * starts from, but not the buffers until the next upload through put.
     */
    fun setDynamicParams(
        globalMap: FloatArray,
        localMap: FloatArray,
        fusionMap: FloatArray
    ) {
        this.globalMap = globalMap
        this.localMap = localMap
        this.fusionMap = fusionMap

        // put starts at position 0, because every earlier write left it there. An array longer
        // than the buffer (54, 13824 or 256 floats) throws BufferOverflowException. A shorter one
        // leaves the tail holding older values.
        globalBuffer.put(globalMap).position(0)
        localBuffer.put(localMap).position(0)
        fusionBuffer.put(fusionMap).position(0)
    }

    /**
     * Strength 1 reproduces the stored curves. Strength 0 sets every weight to 1 and every bias to
     * 0, so global and local results both equal the input color. Values in between blend linearly.
     */
    fun tweak(strength: Float) {
        if (!isParamsExists()) {
            return
        }
        // This check runs after the params test, so an out-of-range strength before
        // setDynamicParams is ignored rather than rejected.
        if (strength !in 0.0..1.0) {
            throw IllegalArgumentException(
                "Strength must be in range 0 to 1"
            )
        }
        // Cloning keeps the stored maps intact, because both tweak helpers overwrite the array
        // they receive.
        val global = globalMap!!.clone()
        val local = localMap!!.clone()

        tweakGlobalCurve(global, strength)
        tweakLocalCurve(local, strength)

        globalBuffer.put(global).position(0)
        localBuffer.put(local).position(0)
        // Fusion values are not tweaked; only the position is reset, so the next upload reads the
        // buffer from its start.
        fusionBuffer.position(0)
    }

    /**
     * dPlaneSize is one grid row in floats: 16 cells times 54 = 864, the same as one 432-texel RG
     * row. Example: cell i = 1, j = 2 starts at 864 + 108 = 972 and spans 54 floats.
     */
    private fun tweakLocalCurve(map: FloatArray, strength: Float): FloatArray {
        val dStep = 16
        val dPlaneSize = dStep * 54

        // each grid cell holds a 54-value curve laid out like the global one
        for (i in 0 until dStep) {
            for (j in 0 until dStep) {
                // The copied range is tweaked and then written back, so map itself is changed in
                // place. The returned array is the same one that was passed in.
                val curve = map.copyOfRange(i * dPlaneSize + j * 54, i * dPlaneSize + (j + 1) * 54)
                tweakGlobalCurve(curve, strength)
                for (k in 0..53) {
                    map[i * dPlaneSize + j * 54 + k] = curve[k]
                }
            }
        }

        return map
    }

    /**
     * Index i * 6 + j * c + k matches Gix: 6 floats per node, c = 2 floats per channel, weight at
     * k = 0 and bias at k = 1. Example at strength 0.5: weight 1.4 becomes 1.2 and bias -0.1
     * becomes -0.05.
     */
    private fun tweakGlobalCurve(map: FloatArray, strength: Float): FloatArray {
        val c = 2

        val one = 1.0f
        for (i in 0..8) { // interpolation nodes
            for (j in 0..2) { // R, G, B: weight blended toward 1, bias toward 0
                map[i * 6 + j * c + 0] = map[i * 6 + j * c + 0] * strength + (one - strength)
                map[i * 6 + j * c + 1] = map[i * 6 + j * c + 1] * strength
            }
        }
        return map
    }

    // size is given in bytes
    private fun createBuffer(size: Int): FloatBuffer {
        // Native order matters because GL reads the raw bytes; the float capacity is size / 4.
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()).asFloatBuffer()
    }

    private fun isParamsExists(): Boolean {
        return globalMap != null
                && localMap != null && fusionMap != null
    }

    companion object {

        // buffer sizes in bytes
        private const val globalSize = 216
        /**
         * 55296 bytes = 13824 floats = 432 x 16 RG texels x 2, that is 16 x 16 cells of 54 floats
         * each, just as globalSize is 54 floats x 4 bytes.
         */
        private const val localSize = 55296
        /**
         * 1024 bytes = 256 floats, one per texel of the 16x16 fusion texture.
         */
        private const val fusionSize = 1024

        /**
         * Pass-through vertex stage that forwards inputTextureCoordinate unchanged as
         * textureCoordinate. The fragment stage uses that coordinate both to sample the image and
         * to pick grid cells.
         */
        private const val DYNAMIC_VERTEX_SHADER = "#version 300 es \n" +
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
         * Each channel times nearly 8 picks node i in 0..7 and j = i + 1, and the coordinate times
         * nearly 15 picks grid cells i and i + 1 in 0..15. min() keeps a channel of 1.0 at i = 7,
         * j = 8 with vj = 1. Example: channel 0.3 gives z 2.4, nodes 2 and 3, vi 0.6, vj 0.4.
         * Weights and biases are interpolated linearly for global and trilinearly for local, each
         * applied as w * input + b. The results are mixed by the fusion red value (0 gives global,
         * 1 gives local) and clamped to 0..1.
         */
        private const val DYNAMIC_FRAGMENT_SHADER = "#version 300 es \n" +
                "            out highp vec4 outColor;\n" +
                "            in highp vec2 textureCoordinate;\n" +
                "            uniform sampler2D inputImageTexture;\n" +
                "            uniform sampler2D globalTransform;\n" +
                "            uniform sampler2D localTransform;\n" +
                "            uniform sampler2D fusionTransform;\n" +
                "            \n" +
                "            highp float xy_scale = 15.0 - 1e-7;\n" +
                "            highp float z_scale =  8.0 - 1e-7;\n" +
                " \n" +
                "            struct interp4v\n" +
                "            {\n" +
                "                ivec4 i;\n" +
                "                ivec4 j;\n" +
                "                highp vec4 vi;\n" +
                "                highp vec4 vj;\n" +
                "            };\n" +
                " \n" +
                "            struct interp2v\n" +
                "            {\n" +
                "                ivec2 i;\n" +
                "                ivec2 j;\n" +
                "                highp vec2 vi;\n" +
                "                highp vec2 vj;\n" +
                "            };\n" +
                " \n" +
                "            interp4v get_interpolant(in highp vec4 v, in highp float scale, out interp4v s)\n" +
                "            {\n" +
                "                highp vec4 z = v * scale;\n" +
                "                s.i  = ivec4(min(floor(z), vec4(scale - 1.0)));\n" +
                "                s.j  = s.i + ivec4(1, 1, 1, 1);\n" +
                "                s.vi = vec4(s.j) - z; // 1 - abs(y - i_a)\n" +
                "                s.vj = z - vec4(s.i); // 1 - abs(y - i_b)\n" +
                "                return s;\n" +
                "            }\n" +
                " \n" +
                "            void get_interpolant(in highp vec2 x, in highp float scale, out interp2v s)\n" +
                "            {\n" +
                "                highp vec2 z = x * scale;\n" +
                "                s.i  = ivec2(min(floor(z), vec2(scale - 1.0)));\n" +
                "                s.j  = s.i + ivec2(1, 1);\n" +
                "                s.vi = vec2(s.j) - z; // 1 - abs(y - i_a)\n" +
                "                s.vj = z - vec2(s.i); // 1 - abs(y - i_b)\n" +
                "            }\n" +
                " \n" +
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
    }
}
