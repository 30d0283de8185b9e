/*
 * Renders a textured quad through one OpenGL ES 3.0 program that applies per-channel piecewise
 * linear curves and then a 3D colour lookup. setDynamicParams copies the curve tables into direct
 * float buffers. tweak rewrites those buffers from the stored originals to scale the effect
 * strength. onDraw binds the input texture and, through onDrawTask, uploads every table to its own
 * texture unit on each draw. The fragment shader blends a global curve with a spatially varying
 * local curve per pixel, weighted by the fusion map, then passes the clamped result through the 3D
 * table.
 */
package io.prirolor.eglx.image

import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLES30
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class DynamicFilterLut {

    /**
     * ONLY ONE OPENGL PROGRAM
     */
    var program: Int = -1
        private set
    /**
     * Location fields stay -1 until init queries them. A texture-name field holding -1 means no GL
     * name has been generated yet.
     */
    private var isInitialized: Boolean = false
    private var attribPosition: Int = -1
    private var uniformTexture: Int = -1
    private var attribTextureCoordinate: Int = -1
    private var globalUniform: Int = -1
    private var globalTexture: Int = -1
    private var localUniform: Int = -1
    private var localTexture: Int = -1
    private var fusionUniform: Int = -1
    private var fusionTexture: Int = -1
    private var lookupUniform3d: Int = -1
    private var lookupTexture3d: Int = -1

    /**
     * Cheap to call before every draw, because init runs only the first time. It must run on a
     * thread with a current ES 3.0 context, since the shaders declare version 300 es.
     */
    fun ifNeedInit() {
        if (!isInitialized) {
            init()
        }
    }

    private fun init() {
        // The returned handle is what every attribute and uniform lookup below is queried against.
        program = DynamicEglUtils.loadProgram(DYNAMIC_VERTEX_SHADER, DYNAMIC_FRAGMENT_SHADER)
        attribPosition = GLES20.glGetAttribLocation(program, "position")
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate")
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture")

        // These names match the sampler uniforms in the fragment shader. A name the linked program
        // lacks yields -1, and GL ignores glUniform1i calls on location -1.
        globalUniform = GLES30.glGetUniformLocation(program, "globalTransform")
        localUniform = GLES30.glGetUniformLocation(program, "localTransform")
        fusionUniform = GLES30.glGetUniformLocation(program, "fusionTransform")
        lookupUniform3d = GLES30.glGetUniformLocation(program, "lut3d")

        // Reading each lazy property allocates its direct buffer now rather than at first use in
        // setDynamicParams.
        globalBuffer
        localBuffer
        fusionBuffer

        isInitialized = true
    }

    /**
     * Draws four vertices from cubeBuffer (positions) and textureBuffer (texture coordinates), two
     * tightly packed floats per vertex, so each buffer needs at least eight floats. It returns
     * without drawing before init or when textureId is -1.
     */
    fun onDraw(textureId: Int, cubeBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        if (!isInitialized) return
        if (textureId == -1) return
        GLES20.glUseProgram(program)
        // With a client-side buffer, glVertexAttribPointer reads from the buffer's current
        // position, so both buffers are rewound first.
        cubeBuffer.position(0)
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
        // This must follow glUseProgram, because glUniform1i writes to the program in use. It must
        // also precede glDrawArrays so the tables are bound when the shader samples them.
        onDrawTask()
        // Four vertices drawn as a triangle strip make two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        checkEglError()
        // Disabling the arrays again means later draws on this context do not inherit these
        // client-side pointers.
        GLES20.glDisableVertexAttribArray(attribPosition)
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    /**
     * Does nothing until setDynamicParams has supplied the maps. Unit 0 holds the input image;
     * units 1, 2, 3 and 5 hold the global, local, fusion and 3D tables, matching the glUniform1i
     * values. Four texture names are generated on the first call and reused afterwards.
     */
    private fun onDrawTask() {
        if (!isParamsExists()) return
        if (globalTexture == -1) {
            val textures = IntArray(4)
            GLES30.glGenTextures(4, textures, 0)
            globalTexture = textures[0]
            localTexture = textures[1]
            fusionTexture = textures[2]
            lookupTexture3d = textures[3]
        }

        // Set up the global lut.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, globalTexture)
        setupTexParameter()
        // The global table is 54 texels in one row. The shader's Gix reads texel 6*bin + 2*channel
        // + k, with k 0 for slope a and 1 for offset b, over 9 bins and 3 channels. R16F stores
        // half floats, so the values are rounded on upload. The upload runs on every draw, so a
        // tweak shows on the next frame.
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            GLES30.GL_R16F,
            18 * 3,
            1,
            0,
            GLES30.GL_RED,
            GLES30.GL_FLOAT,
            globalBuffer
        )
        GLES30.glUniform1i(globalUniform, 1)

        // Set up the local lut.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, localTexture)
        setupTexParameter()
        // Each RG texel is an (a, b) pair. A 432-texel row holds 16 cells of 27 pairs (9 bins by 3
        // channels), and the 16 rows complete the 16 by 16 cell grid. Lix reads texel 432*row +
        // 27*column + 3*bin + channel, which totals 13824 floats, the size of localBuffer.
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

        // Set up the fusion transform.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, fusionTexture)
        setupTexParameter()
        // The fusion table holds 16 by 16 single-channel weights. The curve tables are read with
        // texelFetch, which never filters, but this table is sampled with texture(), so GL_LINEAR
        // interpolates the weights between texels.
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

        // Set up the 3d lookup table.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE5)
        // Linear filtering here interpolates the lookup between the 16 samples per axis for
        // colours that fall between grid points.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_3D, lookupTexture3d)
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_3D,
            GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_3D,
            GLES30.GL_TEXTURE_MAG_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_3D,
            GLES30.GL_TEXTURE_WRAP_S,
            GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_3D,
            GLES30.GL_TEXTURE_WRAP_T,
            GLES30.GL_CLAMP_TO_EDGE
        )

        // This reads 16*16*16*3 = 12288 floats from lookupBuffer's current position, which
        // setDynamicParams rewinds to 0, so the buffer must hold at least that many.
        GLES30.glTexImage3D(
            GLES30.GL_TEXTURE_3D,
            0,
            GLES30.GL_RGB16F,
            16,
            16,
            16,
            0,
            GLES30.GL_RGB,
            GLES30.GL_FLOAT,
            lookupBuffer
        )

        GLES30.glUniform1i(lookupUniform3d, 5)
    }

    /**
     * These settings apply to whatever texture is bound to GL_TEXTURE_2D on the active unit, so
     * callers bind first. Clamp-to-edge stops linear samples near a border from blending in texels
     * from the opposite edge.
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
     * These are the caller's arrays themselves, not copies, kept unmodified so that tweak always
     * starts from them. Changing them outside the class changes that starting point.
     */
    private lateinit var globalMap: FloatArray
    private lateinit var localMap: FloatArray
    private lateinit var fusionMap: FloatArray
    /**
     * This is the caller's buffer itself, so later writes to it by the caller reach the next
     * upload.
     */
    private lateinit var lookupBuffer: FloatBuffer

    /**
     * Capacities are in bytes, and asFloatBuffer exposes a quarter as many floats: 54, 13824 and
     * 256.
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

    // Set up the parameters used to create the DynamicFilter.
    fun setDynamicParams(
        globalMap: FloatArray,
        localMap: FloatArray,
        fusionMap: FloatArray,
        lutBuffer: FloatBuffer
    ) {
        this.globalMap = globalMap
        this.localMap = localMap
        this.fusionMap = fusionMap
        this.lookupBuffer = lutBuffer
        // put copies from the buffer's current position and throws BufferOverflowException when
        // the array is longer than the space left. A shorter array leaves the tail from earlier
        // calls in place. Rewinding to 0 lets the next put and glTexImage2D start at the
        // beginning.
        globalBuffer.put(globalMap).position(0)
        localBuffer.put(localMap).position(0)
        fusionBuffer.put(fusionMap).position(0)
        lookupBuffer.position(0)
    }

    // Slightly adjust the global curve transform and local curve transform
    // so that the filter strength changes.
    fun tweak(strength: Float) {
        // This returns silently before setDynamicParams, even for an out-of-range strength,
        // because the range check comes second.
        if (!isParamsExists()) return
        if (strength !in 0.0..1.0) throw IllegalArgumentException("Strength must be in range 0 to 1")
        // The curve blueprint y = ax + b
        val newGlobal = globalMap.clone()
        val newLocal = localMap.clone()
        tweakGlobalCurve(newGlobal, strength)
        tweakLocalCurve(newLocal, strength)
        globalBuffer.put(newGlobal).position(0)
        localBuffer.put(newLocal).position(0)
        // The fusion data is untouched, and only its position is reset.
        fusionBuffer.position(0)
    }

    // Slightly adjust the a element and the b element.
    private fun tweakLocalCurve(map: FloatArray, strength: Float): FloatArray {
        // This walks 16 by 16 cells of 54 floats, each laid out like the global table, and 864 =
        // 16 * 54 is one grid row. For example, the cell in row 2, column 3 starts at 2*864 + 3*54
        // = 1890. The map is changed in place, and the returned array is that same object.
        repeat(16) { index ->
            repeat(16) { rectangle ->
                val start = index * 864 + rectangle * 54
                val end = start + 54
                val tmp = map.copyOfRange(start, end)
                tweakGlobalCurve(tmp, strength)
                repeat(tmp.size) { i ->
                    map[start + i] = tmp[i]
                }
            }
        }
        return map
    }

    /**
     * For 9 bins and 3 channels, 6*bin + 2*channel addresses slope a and the next float addresses
     * offset b, matching Gix. The slope moves toward 1 and the offset toward 0, so strength 0
     * gives y = x and strength 1 keeps the curve. For example, a = 1.4 and b = -0.1 at strength
     * 0.5 become 1.2 and -0.05.
     */
    private fun tweakGlobalCurve(map: FloatArray, strength: Float): FloatArray {
        repeat(9) { index ->
            repeat(3) { rectangle ->
                val element_a = index * 6 + rectangle * 2
                map[element_a] = map[element_a] * strength + (1f - strength)
                map[element_a + 1] = map[element_a + 1] * strength
            }
        }
        return map
    }

    /**
     * Native byte order is needed because GL reads the buffer memory directly as floats.
     */
    private fun createBuffer(capacity: Int): FloatBuffer =
        ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder()).asFloatBuffer()

    /**
     * Only the program is deleted, and the call needs the same GL context current.
     */
    fun release() {
        GLES20.glDeleteProgram(program)
    }

    private fun isParamsExists(): Boolean {
        // lookupBuffer is assigned in the same setDynamicParams call as the three maps, so
        // checking the maps also covers it.
        return ::globalMap.isInitialized && ::localMap.isInitialized && ::fusionMap.isInitialized
    }

    private fun checkEglError() {
        // eglGetError returns the calling thread's last EGL error and resets it to EGL_SUCCESS.
        val error: Int = EGL14.eglGetError()
            if (error != EGL14.EGL_SUCCESS) {
                Log.e("DynamicFilter", ": EGL error: 0x${Integer.toHexString(error)}")
            }
    }

    /**
     * In the fragment shader, each colour channel picks its own curve bins from its value. With
     * z_scale 8, a red of 0.3 gives z = 2.4, so bins 2 and 3 with weights 0.6 and 0.4. The texture
     * coordinate picks local cells the same way with scale 15, so x = 0.5 gives cells 7 and 8 at
     * 0.5 each, and x = 1.0 gives cells 14 and 15 with weights 0 and 1. The local result blends
     * two cells in x, two in y and two bins. Output alpha comes from the RGB lookup texture.
     */
    companion object {
        /**
         * These sizes are byte counts: 54 floats globally, 54 per cell for 256 cells locally, and
         * 256 fusion weights, each float taking 4 bytes.
         */
        private const val globalSize = 18 * 3 * 4
        private const val localSize = 18 * 3 * 16 * 16 * 4
        private const val fusionSize = 16 * 16 * 4
        /**
         * Positions pass unchanged into clip space with z 0 and w 1, so a quad with corners at ±1
         * fills the viewport.
         */
        private const val DYNAMIC_VERTEX_SHADER =
            """#version 300 es 
            in vec2 position;
            in vec2 inputTextureCoordinate;
            
            out vec2 textureCoordinate;
            
            void main()
            {
                textureCoordinate = inputTextureCoordinate;
                gl_Position = vec4(position, 0.0, 1.0);
            }"""

        /**
         * floor(coord * xy_scale) is clamped to at most 14 (the 1e-7 is lost in float precision),
         * which keeps the +1 neighbour inside the 16 grid cells. z_scale with a clamp to 7 does the
         * same for the 9 curve bins when inputs are in [0, 1]. A fusion weight of 0 gives only the global curve
         * and 1 gives only the local one. The blue coordinate is clamped to [0.05, 0.95] before
         * the LUT lookup.
         */
        private const val DYNAMIC_FRAGMENT_SHADER =
                """#version 300 es 
            out highp vec4 outColor;
            in highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D globalTransform;
            uniform sampler2D localTransform;
            uniform sampler2D fusionTransform;
            uniform highp sampler3D lut3d;
            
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
                
                outColor = texture(lut3d, vec3(clamp_value.r, clamp_value.g, clamp(clamp_value.b, 0.05, 0.95)));

            }"""

    }
}
