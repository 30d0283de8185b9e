/*
 * Applies a per-pixel colour transform on the GPU: each of r, g and b goes through an affine map
 * w·c + b whose w and b are interpolated over 9 intensity knots, once from a global table and once
 * from a 16×16 spatial grid of tables, then the two results are mixed by a 16×16 fusion map and
 * clamped to 0..1. setDynamicParams copies a DynamicOutputs into three float buffers. setup, after
 * the base setup has built `program`, looks up the three sampler uniforms and creates three
 * texture names. A subclass calls onDrawDynamic while drawing, which uploads the buffers to
 * texture units 1 to 3, and release frees the textures.
 */
package photos.eyeq.dynamic.eglx.shader

import android.opengl.GLES20
import android.opengl.GLES30
import photos.eyeq.dynamic.eglx.EglxUtils
import photos.eyeq.dynamic.ktx.insert
import photos.eyeq.dynamic.model.DynamicOutputs

/**
 * Per pixel, the fragment stage scales each channel by about 8 to pick two neighbouring knots. For
 * example, 0.3 gives 2.4, so knots 2 and 3 get weights 0.6 and 0.4. The global w and b blend those
 * two knots. The local w and b blend 8 corners: two grid rows, two grid columns and two knots,
 * using 24 texel fetches.
 */
abstract class DynamicShader : BaseShader(DYNAMIC_VERTEX_SHADER, DYNAMIC_FRAGMENT_SHADER) {

    /**
     * 54 floats = (w, b) × 3 channels × 9 knots. The shader reads the texel at 6*knot + 2*channel
     * + k, where k is 0 for w and 1 for b, so the order is knot, then channel, then w before b.
     * For example, knot 4, green, b is at 24 + 2 + 1 = 27.
     */
    protected val globalSize = 2 * 3 * 9
    /**
     * 13824 floats = 54 per cell × 16 × 16 cells, ordered grid row, grid column, knot, channel,
     * (w, b). The w float of a pair is at 2*(432*y + 27*x + 3*k + c). For example, y=1, x=2, k=3,
     * c=0 gives pair 495, which is floats 990 and 991.
     */
    protected val localSize = 2 * 3 * 9 * 16 * 16
    /**
     * One mix weight per cell of the 16×16 grid, uploaded row by row with width 16. A weight of 0
     * keeps the global result and 1 keeps the local one.
     */
    private val fusionSize = 1 * 16 * 16

    /**
     * The buffers are allocated when the object is built, so they exist before setup. They are
     * re-read on every onDrawDynamic.
     */
    protected val globalBuffer = EglxUtils.createFloatBuffer(globalSize)
    protected val localBuffer = EglxUtils.createFloatBuffer(localSize)
    protected val fusionBuffer = EglxUtils.createFloatBuffer(fusionSize)

    /**
     * Each stays -1 until setup. GL ignores glUniform calls made with location -1.
     */
    private var globalUniform = -1
    private var localUniform = -1
    private var fusionUniform = -1

    /**
     * Texture names; -1 before setup and again after release.
     */
    private var globalTex = -1
    private var localTex = -1
    private var fusionTex = -1

    /**
     * Becomes true once setDynamicParams has filled all three buffers, and false again after
     * release.
     */
    var hasParams = false
        private set

    /**
     * Needs a current GL context. super.setup runs first because the uniform lookups below need
     * `program`.
     */
    override fun setup() {
        super.setup()

        // These strings must match the sampler names declared in DYNAMIC_FRAGMENT_SHADER.
        globalUniform = GLES30.glGetUniformLocation(program, "globalTransform")
        localUniform = GLES30.glGetUniformLocation(program, "localTransform")
        fusionUniform = GLES30.glGetUniformLocation(program, "fusionTransform")

        // Only reserves names here. Storage is allocated by glTexImage2D in onDrawDynamic, so the
        // textures hold no image before the first draw.
        setupDynamicTextures()
    }

    private fun setupDynamicTextures() {
        val textures = IntArray(3)
        // The array order sets which name each field gets below.
        GLES30.glGenTextures(3, textures, 0)

        globalTex = textures[0]
        localTex = textures[1]
        fusionTex = textures[2]
    }

    /**
     * Re-uploads all three buffers on every call, so the latest setDynamicParams values show on
     * the next draw. glUniform1i changes the program that is currently in use, so this must run
     * with `program` active and before the draw call. In each block, the unit passed to
     * glUniform1i must equal the GL_TEXTUREn made active just before it.
     */
    protected fun onDrawDynamic() {

        // Bind global tex
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        // The shader reads this table with texelFetch at integer coordinates, so each value comes
        // back unfiltered.
        GLES30.glBindTexture(GLES20.GL_TEXTURE_2D, globalTex)
        // A 54×1 R16F texture. GL converts the floats to half precision, so each parameter keeps
        // roughly three significant digits.
        EglxUtils.setupSampler(GLES20.GL_TEXTURE_2D)
        // upload global params as a single-channel row
        GLES30.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_R16F, 2 * 3 * 9, 1, 0, GLES30.GL_RED, GLES20.GL_FLOAT, globalBuffer)
        GLES30.glUniform1i(globalUniform, 1)

        // Bind local tex
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        // An RG16F texture of 432×16. Each texel takes one (w, b) pair from two consecutive
        // floats. A row holds 16 cells × 27 pairs, and texture row y is grid row y, which is how
        // Lix finds col = grid row and row = 27*x + 3*k + c.
        GLES30.glBindTexture(GLES20.GL_TEXTURE_2D, localTex)
        // 432 × 16 texels × 2 channels = 13824, matching localSize.
        EglxUtils.setupSampler(GLES20.GL_TEXTURE_2D)
        // upload local params as (w, b) pairs
        GLES30.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RG16F, 3 * 9 * 16, 16, 0, GLES30.GL_RG, GLES20.GL_FLOAT, localBuffer)
        GLES30.glUniform1i(localUniform, 2)

        // Bind fusion tex
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3)
        // Unlike the other two tables, the fusion map is read with texture() at the pixel's
        // coordinate, so its value follows the filtering set by setupSampler.
        GLES30.glBindTexture(GLES20.GL_TEXTURE_2D, fusionTex)
        // Only red is used; the shader copies it to r, g and b.
        EglxUtils.setupSampler(GLES20.GL_TEXTURE_2D)
        // upload fusion weights as a 16x16 single-channel grid
        GLES30.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_R16F, 16, 16, 0, GLES30.GL_RED, GLES20.GL_FLOAT, fusionBuffer)
        // The shader gives the fusion weight an alpha of 1, so output alpha comes from the local
        // path. There both w and b carry 1 in alpha and the interpolation weights sum to 1, so
        // alpha becomes input alpha + 1, which the clamp turns into 1 for any input alpha of 0 or
        // more.
        GLES30.glUniform1i(fusionUniform, 3)
    }

    /**
     * Can be called before initialization
     */
    @Synchronized
    open fun setDynamicParams(dynamicOutputs: DynamicOutputs) {
        // Touches only the Java-side buffers and makes no GL call, so it needs no GL context.
        // @Synchronized keeps two concurrent calls from interleaving their writes. Each array must
        // follow the layout given at the size fields.
        globalBuffer.insert(dynamicOutputs.global)
        localBuffer.insert(dynamicOutputs.local)
        fusionBuffer.insert(dynamicOutputs.fusion)
        // Set only after all three buffers are written.
        hasParams = true
    }

    /**
     * Makes GL calls, so it needs the context current. clear() only resets position and limit; the
     * old values stay in the buffers, and hasParams marks them as not set.
     */
    override fun release() {
        globalBuffer.clear()
        localBuffer.clear()
        fusionBuffer.clear()
        hasParams = false
        // The textures are deleted before super.release runs.
        GLES20.glDeleteTextures(3, intArrayOf(globalTex, localTex, fusionTex), 0)
        // Reset to -1 so these fields keep no names that GL may later hand out to other textures.
        globalTex = -1
        localTex = -1
        fusionTex = -1
        super.release()
    }

    /**
     * In the fragment shader, xy_scale of 15 - 1e-7 is 15 in float precision, so texture
     * coordinate 1.0 maps to 15. Floor is clamped to at most 14 and the upper neighbour is at most
     * 15, which stays inside the 16 grid cells. z_scale does the same for colour 1.0, keeping it
     * within knots 0..8. For example, u = 0.5 gives 7.5, so cells 7 and 8 get a weight of 0.5 each.
     */
    companion object {

        /**
         * Passes the vertex position straight to clip space and forwards the texture coordinate.
         * That coordinate drives both the input-image sample and the 16×16 grid lookup in the
         * fragment stage.
         */
        private const val DYNAMIC_VERTEX_SHADER = """#version 300 es 
            in vec2 position;
            in vec2 inputTextureCoordinate;
            
            out vec2 textureCoordinate;
            
            void main()
            {
                textureCoordinate = inputTextureCoordinate;
                gl_Position = vec4(position, 0.0, 1.0);
            }"""

        // Blends a globally and a locally interpolated per-channel affine transform
        // of the input color, weighted by the fusion map.
        private const val DYNAMIC_FRAGMENT_SHADER = """#version 300 es 
            out highp vec4 outColor;
            in highp vec2 textureCoordinate;
            
            uniform sampler2D inputImageTexture;
            uniform sampler2D globalTransform;
            uniform sampler2D localTransform;
            uniform sampler2D fusionTransform;
            
            highp float xy_scale = 15.0 - 1e-7;
            highp float z_scale =  8.0 - 1e-7;
 
            struct interp4v
            {
                ivec4 i;
                ivec4 j;
                highp vec4 vi;
                highp vec4 vj;
            };
 
            struct interp2v
            {
                ivec2 i;
                ivec2 j;
                highp vec2 vi;
                highp vec2 vj;
            };
 
            interp4v get_interpolant(in highp vec4 v, in highp float scale, out interp4v s)
            {
                highp vec4 z = v * scale;
                s.i  = ivec4(min(floor(z), vec4(scale - 1.0)));
                s.j  = s.i + ivec4(1, 1, 1, 1);
                s.vi = vec4(s.j) - z; // 1 - abs(y - i_a)
                s.vj = z - vec4(s.i); // 1 - abs(y - i_b)
                return s;
            }
 
            void get_interpolant(in highp vec2 x, in highp float scale, out interp2v s)
            {
                highp vec2 z = x * scale;
                s.i  = ivec2(min(floor(z), vec2(scale - 1.0)));
                s.j  = s.i + ivec2(1, 1);
                s.vi = vec2(s.j) - z; // 1 - abs(y - i_a)
                s.vj = z - vec2(s.i); // 1 - abs(y - i_b)
            }
 
            highp float Gix(in int i, in int j, in int k)
            {
                return texelFetch(globalTransform, ivec2(6*i + 2*j + k, 0), 0).r;
            }
            
            // version expecting localTransform as GL_RG (tuples 432x16) instead of GL_RED
            highp vec2 Lix(in int i, in int j, in int k, in int r)
            {
                int stride = 432;
                int index = stride*i + 27*j + 3*k + r;
                int col = index/stride;
                int row = index - col * stride;
                highp vec4 temp = texelFetch(localTransform, ivec2(row, col), 0);
                return vec2(temp.r, temp.g);
            }
            
            void get_local_params(in interp2v xy, in interp4v z, out highp vec4 local_w, out highp vec4 local_b)
            {
                highp vec2 wb000_0 = Lix(xy.i.y, xy.i.x, z.i.r, 0);
                highp vec2 wb000_1 = Lix(xy.i.y, xy.i.x, z.i.g, 1);
                highp vec2 wb000_2 = Lix(xy.i.y, xy.i.x, z.i.b, 2);
                highp vec4 w000 = vec4(wb000_0.r, wb000_1.r, wb000_2.r, 1.0);
                highp vec4 b000 = vec4(wb000_0.g, wb000_1.g, wb000_2.g, 1.0);
            
                // or just reuse wb000_0 ... ?
                highp vec2 wb001_0 = Lix(xy.i.y, xy.i.x, z.j.r, 0);
                highp vec2 wb001_1 = Lix(xy.i.y, xy.i.x, z.j.g, 1);
                highp vec2 wb001_2 = Lix(xy.i.y, xy.i.x, z.j.b, 2);
                highp vec4 w001 = vec4(wb001_0.r, wb001_1.r, wb001_2.r, 1.0);
                highp vec4 b001 = vec4(wb001_0.g, wb001_1.g, wb001_2.g, 1.0);
            
                highp vec2 wb010_0 = Lix(xy.i.y, xy.j.x, z.i.r, 0);
                highp vec2 wb010_1 = Lix(xy.i.y, xy.j.x, z.i.g, 1);
                highp vec2 wb010_2 = Lix(xy.i.y, xy.j.x, z.i.b, 2);
                highp vec4 w010 = vec4(wb010_0.r, wb010_1.r, wb010_2.r, 1.0);
                highp vec4 b010 = vec4(wb010_0.g, wb010_1.g, wb010_2.g, 1.0);
            
                highp vec2 wb011_0 = Lix(xy.i.y, xy.j.x, z.j.r, 0);
                highp vec2 wb011_1 = Lix(xy.i.y, xy.j.x, z.j.g, 1);
                highp vec2 wb011_2 = Lix(xy.i.y, xy.j.x, z.j.b, 2);
                highp vec4 w011 = vec4(wb011_0.r, wb011_1.r, wb011_2.r, 1.0);
                highp vec4 b011 = vec4(wb011_0.g, wb011_1.g, wb011_2.g, 1.0);
            
                highp vec2 wb100_0 = Lix(xy.j.y, xy.i.x, z.i.r,0);
                highp vec2 wb100_1 = Lix(xy.j.y, xy.i.x, z.i.g, 1);
                highp vec2 wb100_2 = Lix(xy.j.y, xy.i.x, z.i.b, 2);
                highp vec4 w100 = vec4(wb100_0.r, wb100_1.r, wb100_2.r, 1.0);
                highp vec4 b100 = vec4(wb100_0.g, wb100_1.g, wb100_2.g, 1.0);
            
                highp vec2 wb101_0 = Lix(xy.j.y, xy.i.x, z.j.r, 0);
                highp vec2 wb101_1 = Lix(xy.j.y, xy.i.x, z.j.g, 1);
                highp vec2 wb101_2 = Lix(xy.j.y, xy.i.x, z.j.b, 2);
                highp vec4 w101 = vec4(wb101_0.r, wb101_1.r, wb101_2.r, 1.0);
                highp vec4 b101 = vec4(wb101_0.g, wb101_1.g, wb101_2.g, 1.0);
            
                highp vec2 wb110_0 = Lix(xy.j.y, xy.j.x, z.i.r, 0);
                highp vec2 wb110_1 = Lix(xy.j.y, xy.j.x, z.i.g, 1);
                highp vec2 wb110_2 = Lix(xy.j.y, xy.j.x, z.i.b, 2);
                highp vec4 w110 = vec4(wb110_0.r, wb110_1.r, wb110_2.r, 1.0);
                highp vec4 b110 = vec4(wb110_0.g, wb110_1.g, wb110_2.g, 1.0);
            
                highp vec2 wb111_0 = Lix(xy.j.y, xy.j.x, z.j.r, 0);
                highp vec2 wb111_1 = Lix(xy.j.y, xy.j.x, z.j.g, 1);
                highp vec2 wb111_2 = Lix(xy.j.y, xy.j.x, z.j.b, 2);
                highp vec4 w111 = vec4(wb111_0.r, wb111_1.r, wb111_2.r, 1.0);
                highp vec4 b111 = vec4(wb111_0.g, wb111_1.g, wb111_2.g, 1.0);
                
                local_w = w000 * xy.vi.y * xy.vi.x * z.vi +
                w001 * xy.vi.y * xy.vi.x * z.vj +
                w010 * xy.vi.y * xy.vj.x * z.vi +
                w011 * xy.vi.y * xy.vj.x * z.vj +
                w100 * xy.vj.y * xy.vi.x * z.vi +
                w101 * xy.vj.y * xy.vi.x * z.vj +
                w110 * xy.vj.y * xy.vj.x * z.vi +
                w111 * xy.vj.y * xy.vj.x * z.vj;
            
                local_b = b000 * xy.vi.y * xy.vi.x * z.vi +
                b001 * xy.vi.y * xy.vi.x * z.vj +
                b010 * xy.vi.y * xy.vj.x * z.vi +
                b011 * xy.vi.y * xy.vj.x * z.vj +
                b100 * xy.vj.y * xy.vi.x * z.vi +
                b101 * xy.vj.y * xy.vi.x * z.vj +
                b110 * xy.vj.y * xy.vj.x * z.vi +
                b111 * xy.vj.y * xy.vj.x * z.vj;
            }

            void get_global_params(in interp4v z, out highp vec4 global_w, out highp vec4 global_b)
            {
                highp vec4 w0 = vec4(Gix(z.i.r, 0, 0), Gix(z.i.g, 1, 0), Gix(z.i.b, 2, 0), 1.0);
                highp vec4 w1 = vec4(Gix(z.j.r, 0, 0), Gix(z.j.g, 1, 0), Gix(z.j.b, 2, 0), 1.0);
                
                highp vec4 b0 = vec4(Gix(z.i.r, 0, 1), Gix(z.i.g, 1, 1), Gix(z.i.b, 2, 1), 1.0);
                highp vec4 b1 = vec4(Gix(z.j.r, 0, 1), Gix(z.j.g, 1, 1), Gix(z.j.b, 2, 1), 1.0);
                
                global_w = w0 * z.vi + w1 * z.vj;
                global_b = b0 * z.vi + b1 * z.vj;
            }

            void main()
            {
                highp vec4 input_value;
                highp vec4 global_value;
                highp vec4 local_value;
                highp vec4 global_w;
                highp vec4 global_b;
                highp vec4 local_w;
                highp vec4 local_b;
                highp vec4 fusion_w;
                interp2v xy;
                interp4v z;
                highp vec4 mix_value;
                highp vec4 clamp_value;
                
                
                input_value = texture(inputImageTexture, textureCoordinate);
                fusion_w = texture(fusionTransform, textureCoordinate);
                fusion_w = vec4(fusion_w.r, fusion_w.r, fusion_w.r, 1);
                
                get_interpolant(textureCoordinate, xy_scale, xy);
                get_interpolant(input_value, z_scale, z);
                get_global_params(z, global_w, global_b);
                get_local_params(xy, z, local_w, local_b);
                
                global_value = global_w * input_value + global_b;
                local_value = local_w * input_value + local_b;
                mix_value = mix(global_value, local_value, fusion_w);
                
                clamp_value = clamp(mix_value, 0.0, 1.0);
                
                outColor = clamp_value;
            }"""
    }
}
