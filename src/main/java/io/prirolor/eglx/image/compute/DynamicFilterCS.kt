/*
 * Runs an image filter on OpenGL ES 3.1 in two passes: a compute pass binds the input texture as a
 * read-only image and the output texture as a write-only image, with three float parameter
 * textures bound on units 1 to 3, and a render pass then draws the output texture as a four-vertex
 * strip. Callers must call ifNeedInit on a thread with a current GL context before onDraw, and
 * supply parameters through setDynamicParams. The parameter arrays are kept as originals and
 * copied into direct buffers. tweak writes rescaled copies into the global and local buffers, and
 * every onDraw re-uploads all three buffers.
 */
package io.prirolor.eglx.image.compute

import android.content.Context
import android.content.res.AssetManager
import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLES31
import android.os.SystemClock
import android.util.Log
import android.util.Size
import io.prirolor.eglx.image.DynamicEglUtils
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class DynamicFilterCS(private val context: Context) {

    private var isInitialized: Boolean = false
    /**
     * Set only in ifNeedInit; loadShaderSource dereferences it with !!, so shaders can only be
     * loaded after that call.
     */
    private var assetManager: AssetManager? = null

    /**
     *动态数据区
     */
    private val globalBuffer: FloatBuffer by lazy {
        createBuffer(globalSize)
    }

    /**
     * 55296 bytes, or 13824 floats, which fills the 432x16 two-channel upload exactly (432*16*2).
     */
    private val localBuffer: FloatBuffer by lazy {
        createBuffer(localSize)
    }

    /**
     * 1024 bytes, or 256 floats, for the 16x16 single-channel upload.
     */
    private val fusionBuffer: FloatBuffer by lazy {
        createBuffer(fusionSize)
    }

    //独立的原始数据
    private var globalMap: FloatArray? = null
    private var localMap: FloatArray? = null
    private var fusionMap: FloatArray? = null

    /**
     * box
     */
    private val vertexBuffer: FloatBuffer by lazy {
        // createBuffer takes bytes, so 32 here gives room for 8 floats, four 2D corners.
        createBuffer(32)
    }

    /**
     *  原始贴图的纹理坐标
     */
    private val textureCoords: FloatBuffer by lazy {
        createBuffer(32)
    }

    /**
     * 程序句柄
     */
    var renderProgram: Int = -1
        private set
    var computeProgram: Int = -1
        private set


    private var attribPosition: Int = -1
    private var uniformTexture: Int = -1
    private var attribTextureCoordinate: Int = -1
    private var globalUniform: Int = -1
    /**
     * -1 marks the parameter textures as not yet generated; onDrawTask creates all three together
     * on first use.
     */
    private var globalTexture: Int = -1
    private var localUniform: Int = -1
    private var localTexture: Int = -1
    private var fusionUniform: Int = -1
    private var fusionTexture: Int = -1

    /**
     * Repeats init until it has succeeded once; a shader that fails to load yields an empty source
     * string, and init still completes.
     */
    fun ifNeedInit() {
        if (!isInitialized) {
            assetManager = context.assets
            init()

        }
    }

    private fun init() {
        val vertexShader = loadShaderSource(GLES31.GL_VERTEX_SHADER)
        val fragmentShader = loadShaderSource(GLES31.GL_FRAGMENT_SHADER)
        val computeShader = loadShaderSource(GLES31.GL_COMPUTE_SHADER)

        renderProgram = DynamicEglUtils.loadProgram(vertexShader, fragmentShader)
        computeProgram = DynamicEglUtils.loadComputeProgram(computeShader)

        attribPosition = GLES20.glGetAttribLocation(renderProgram, "position")
        attribTextureCoordinate = GLES20.glGetAttribLocation(renderProgram, "inputTextureCoordinate")
        uniformTexture = GLES20.glGetUniformLocation(renderProgram, "inputImageTexture")

        // The compute program is made current here, before its three uniform locations are read.
        GLES31.glUseProgram(computeProgram)
        globalUniform = GLES30.glGetUniformLocation(computeProgram, "globalTransform")
        localUniform = GLES30.glGetUniformLocation(computeProgram, "localTransform")
        fusionUniform = GLES30.glGetUniformLocation(computeProgram, "fusionTransform")


        Log.d("DynamicFilterCS", "init: position:$attribPosition")
        Log.d("DynamicFilterCS", "init: inputTextureCoordinate:$attribTextureCoordinate")
        Log.d("DynamicFilterCS", "init: uniformTexture:$uniformTexture")
        Log.d("DynamicFilterCS", "###################################")
        Log.d("DynamicFilterCS", "init: globalUniform:$globalUniform")
        Log.d("DynamicFilterCS", "init: localUniform:$localUniform")
        Log.d("DynamicFilterCS", "init: fusionUniform:$fusionUniform")


        // put leaves the position at the end, so each buffer is rewound to 0 for later reads.
        vertexBuffer.put(floatArrayOf(1.0f, -1.0f, -1.0f, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f)).position(0)
        textureCoords.put(floatArrayOf(1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f)).position(0)
        isInitialized = true
    }


    /**
     * textures holds the input at index 0 and the output at index 1, and -1 in either slot skips
     * the frame. cubeBuffer and textureBuffer need four 2-float vertices each.
     */
    fun onDraw(textures: IntArray, size: Size, cubeBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        Log.d("DynamicFilterCS", "onDraw: texIn: ${textures[0]} texOut: ${textures[1]} size: $size")
        if (!isInitialized || textures[0] == -1 || textures[1] == -1) {
            return
        }

        val computeStart = SystemClock.uptimeMillis()
        // glFinish makes the measured compute time include GPU execution rather than only command
        // submission.
        onCompute(textures, size)
        GLES31.glFinish()
        val computeTime = SystemClock.uptimeMillis() - computeStart

        val renderStart = SystemClock.uptimeMillis()
        GLES31.glUseProgram(renderProgram)
        // The caller's buffers are rewound, so a position left elsewhere cannot offset the vertex
        // data.
        cubeBuffer.position(0)
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer)
        GLES20.glEnableVertexAttribArray(attribPosition)

        textureBuffer.position(0)
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer)
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate)


        GLES31.glActiveTexture(GLES31.GL_TEXTURE0)
        // The compute result is sampled from texture unit 0, which is kept separate from the units
        // 1 to 3 used for parameters.
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, textures[1])

        GLES31.glUniform1i(uniformTexture, 0)

        GLES31.glDrawArrays(GLES31.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(attribPosition)
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate)
        GLES20.glBindTexture(GLES31.GL_TEXTURE_2D, 0)

        // A second glFinish makes renderTime cover the draw on the GPU.
        GLES31.glFinish()
        val renderTime = SystemClock.uptimeMillis() - renderStart
        Log.d("DynamicFilterCS", "onDraw: computeTime:$computeTime renderTime:$renderTime")

    }


    private fun onCompute(outputPair: IntArray, size: Size) {
        Log.d("DynamicFilterCS", "onCompute: ")
        GLES31.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        GLES31.glUseProgram(computeProgram)


        // Image unit 0 is the input, image unit 1 the output. Both use the RGBA8 format, so the
        // textures must be created in a format compatible with it.
        GLES31.glBindImageTexture(
            0,
            outputPair[0],
            0,
            false,
            0,
            GLES31.GL_READ_ONLY,
            GLES31.GL_RGBA8
        )//输入

        GLES31.glBindImageTexture(
            1,
            outputPair[1],
            0,
            false,
            0,
            GLES31.GL_WRITE_ONLY,
            GLES31.GL_RGBA8
        )

        // Uploads parameters while the compute program is current; the glUniform1i calls inside
        // depend on that.
        onDrawTask()

        // Rounded-up division per axis: 1920x1080 dispatches 240x135 groups.
        val width = (size.width + 7) / 8
        val height = (size.height + 7) / 8
        GLES31.glDispatchCompute(width, height, 1)

        // Compute writes go through image stores, so these barriers are what make them visible to
        // the later sampling of textures[1] in the render pass.
        GLES31.glMemoryBarrier(GLES31.GL_TEXTURE_UPDATE_BARRIER_BIT)
        GLES31.glMemoryBarrier(GLES31.GL_ALL_BARRIER_BITS)

    }

    /**
     * Does nothing until all three maps are set. After the first call it reuses the three texture
     * names but calls glTexImage2D every time, so the latest buffer contents reach the GPU on each
     * frame.
     */
    private fun onDrawTask() {
        if (!isParamsExists()) return
        if (globalTexture == -1) {
            val texture = IntArray(3)
            GLES31.glGenTextures(3, texture, 0)

            globalTexture = texture[0]//全局矩阵的纹理
            localTexture = texture[1]//局部曲线映射的纹理
            fusionTexture = texture[2]//权重矩阵的纹理
        }

        GLES31.glActiveTexture(GLES31.GL_TEXTURE1) //绑定全局矩阵的纹理
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, globalTexture)
        setupTexParameter()

        // 54 floats stored as half-float red texels in a 54x1 row, read from globalBuffer's
        // current position.
        GLES31.glTexImage2D(
            GLES31.GL_TEXTURE_2D,
            0,
            GLES30.GL_R16F,
            54,//w h
            1,
            0,
            GLES30.GL_RED,
            GLES30.GL_FLOAT,
            globalBuffer//数据
        )

        GLES31.glUniform1i(globalUniform, 1)//绑定数据到着色器中


        GLES31.glActiveTexture(GLES31.GL_TEXTURE2)// 绑定局部曲线映射纹理
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, localTexture)
        setupTexParameter()

        // 13824 floats as red-green pairs, 432 texels wide (16 tiles of 27 pairs) and 16 rows
        // high.
        GLES31.glTexImage2D(
            GLES31.GL_TEXTURE_2D,
            0,
            GLES30.GL_RG16F,
            432,
            16,
            0,
            GLES30.GL_RG,
            GLES31.GL_FLOAT,
            localBuffer
        )

        GLES31.glUniform1i(localUniform, 2)

        GLES31.glActiveTexture(GLES31.GL_TEXTURE3)// 绑定权重映射纹理
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, fusionTexture)
        setupTexParameter()

        GLES31.glTexImage2D(
            GLES31.GL_TEXTURE_2D,
            0,
            GLES30.GL_R16F,
            16,
            16,
            0,
            GLES30.GL_RED,
            GLES30.GL_FLOAT,
            fusionBuffer
        )

        GLES31.glUniform1i(fusionUniform, 3)
    }


    /**
     * Nearest filtering with edge clamping applies to whichever texture is currently bound, so the
     * tables are read texel-exact with no interpolation between entries.
     */
    private fun setupTexParameter() {
        GLES31.glTexParameteri(
            GLES31.GL_TEXTURE_2D,
            GLES31.GL_TEXTURE_MIN_FILTER,
            GLES31.GL_NEAREST
        )
        GLES31.glTexParameteri(
            GLES31.GL_TEXTURE_2D,
            GLES31.GL_TEXTURE_MAG_FILTER,
            GLES31.GL_NEAREST
        )
        GLES31.glTexParameteri(
            GLES31.GL_TEXTURE_2D,
            GLES31.GL_TEXTURE_WRAP_S,
            GLES31.GL_CLAMP_TO_EDGE
        )
        GLES31.glTexParameteri(
            GLES31.GL_TEXTURE_2D,
            GLES31.GL_TEXTURE_WRAP_T,
            GLES31.GL_CLAMP_TO_EDGE
        )
    }


    /**
     * The arrays are stored by reference and also copied into the buffers; an array longer than
     * its buffer makes put throw BufferOverflowException.
     */
    fun setDynamicParams(globalMap: FloatArray, localMap: FloatArray, fusionMap: FloatArray) {
        this.globalMap = globalMap
        this.localMap = localMap
        this.fusionMap = fusionMap
        this.globalBuffer.put(globalMap).position(0)
        this.localBuffer.put(localMap).position(0)
        this.fusionBuffer.put(fusionMap).position(0)
    }


    /**
     * Checks for parameters before the range check, so with no parameters set, an out-of-range
     * strength returns without throwing. fusionBuffer keeps its data and is only rewound.
     */
    fun tweak(strength: Float) {
        if (!isParamsExists()) return
        require(strength in 0.0..1.0) { "Strength must be in range 0 to 1" }
        val globalBufferCopy = globalMap!!.clone()
        val localBufferCopy = localMap!!.clone()
        tweakGlobalCurve(globalBufferCopy, strength)
        tweakLocalCurve(localBufferCopy, strength)
        globalBuffer.put(globalBufferCopy).position(0)
        localBuffer.put(localBufferCopy).position(0)
        fusionBuffer.position(0)
    }


    /**
     * Treats the data as a 16x16 grid of 54-float blocks and applies the global curve rule to
     * each. For example, yi=1 and xi=2 start at 864+108=972.
     */
    private fun tweakLocalCurve(lutData: FloatArray, strength: Float): FloatArray {
        for (yi in 0 until 16) {
            for (xi in 0 until 16) {
                val start = (16 * 54 * yi) + (xi * 54)
                val tile = lutData.copyOfRange(start, start + 54)
                tweakGlobalCurve(tile, strength)
                // copyOfRange returns a copy, so the tweaked tile has to be written back into
                // lutData.
                for (i in 0 until 54) {
                    lutData[start + i] = tile[i]
                }
            }
        }
        return lutData
    }

    /**
     * Reads the data as 9 curves of 3 points, each point two floats at cIdx*6+2*ptIdx. The first
     * float moves toward 1 and the second toward 0. For example, at strength 0.5 the pair (0.4,
     * 0.4) becomes (0.7, 0.2); strength 1 leaves them unchanged and strength 0 gives (1, 0).
     */
    private fun tweakGlobalCurve(lutData: FloatArray, strength: Float): FloatArray {
        for (cIdx in 0 until 3 * 3) {
            for (ptIdx in 0 until 3) {
                val pos = cIdx * 6 + 2 * ptIdx
                lutData[pos] = lutData[pos] * strength + (1 - strength)
                lutData[pos + 1] = lutData[pos + 1] * strength
            }
        }
        return lutData
    }


    /**
     * size is in bytes, so the float capacity is size/4. Native byte order matches what GL reads
     * from client memory.
     */
    private fun createBuffer(size: Int): FloatBuffer {
        return ByteBuffer.allocateDirect(size)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
    }

    /**
     * Deletes only the two programs; the three parameter textures generated in onDrawTask are not
     * deleted here.
     */
    fun release() {
        GLES31.glDeleteProgram(computeProgram)
        GLES31.glDeleteProgram(renderProgram)
    }


    private fun isParamsExists(): Boolean {
        return globalMap != null && localMap != null && fusionMap != null
    }

    /**
     * Reads the calling thread's last EGL error and logs it in hex.
     */
    private fun checkEglError() {
        val error: Int = EGL14.eglGetError()
        if (error != EGL14.EGL_SUCCESS) {
            val msg = ": EGL error: 0x" + Integer.toHexString(error)
            Log.e("DynamicFilter", msg)
        }
    }


    /**
     * Maps the shader type to a fixed asset name; any other type throws RuntimeException. Lines
     * are joined with "\n" so the GLSL keeps its line structure.
     */
    private fun loadShaderSource(shaderType: Int): String {
        val filename: String = when (shaderType) {
            GLES31.GL_VERTEX_SHADER -> "vertex_shader.vert"
            GLES31.GL_FRAGMENT_SHADER -> "fragment_shader.frag"
            GLES31.GL_COMPUTE_SHADER -> "compute_shader.glsl"
            else -> throw RuntimeException("Unknown shader type")
        }
        var inputStream: InputStream? = null
        var reader: InputStreamReader? = null
        var bufferedReader: BufferedReader? = null
        var shaderSource = ""
        try {
            inputStream = assetManager!!.open(filename)
            reader = InputStreamReader(inputStream)
            bufferedReader = BufferedReader(reader)
            val stringBuilder = StringBuilder()
            var line: String? = ""
            while (bufferedReader.readLine().also { line = it } != null) {
                stringBuilder.append(line).append("\n")
            }
            shaderSource = stringBuilder.toString()
        } catch (e: Exception) {
            Log.e("DynamicFilterCS", "loadShaderSource Exception:", e)
            // A read failure returns an empty source, and that empty string is what the shader is
            // then compiled from.
            return ""
        }
        // A failure while closing is only logged; the text already read is still returned.
        try {
            inputStream?.close()
            reader?.close()
            bufferedReader?.close()
        } catch (e: Exception) {
            Log.e("DynamicFilterCS", "loadShaderSource Exception:", e)
        }
        return shaderSource
    }

    companion object {

        /**
         * All three sizes are byte counts (float count times 4). Here 6*3*3 = 54 floats: 9 curves
         * of 3 two-float points.
         */
        private const val globalSize: Int = 6 * 3 * 3 * 4

        /**
         * 54 floats per tile for 16x16 tiles, 13824 floats in total.
         */
        private const val localSize: Int = 6 * 3 * 3 * 16 * 16 * 4

        /**
         * One float per cell of the 16x16 weight grid.
         */
        private const val fusionSize: Int = 1 * 1 * 16 * 16 * 4

    }

}
