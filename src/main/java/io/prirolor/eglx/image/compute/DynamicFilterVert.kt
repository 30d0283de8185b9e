/*
 * Draws a textured quad with a shader program loaded from app assets, and feeds that program three
 * float tables (global, local and fusion) as extra textures on units 1 to 3. A caller runs
 * ifNeedInit on a thread with a current GL context, gives the tables through setDynamicParams, and
 * then calls onDraw for each frame. Before a draw, tweak can rescale the global and local tables
 * by a strength. The tables go into lazily made direct buffers, which onDrawTask uploads on every
 * draw, so a draw shows whatever the buffers held last.
 */
package io.prirolor.eglx.image.compute

import android.content.Context
import android.content.res.AssetManager
import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLES31
import android.util.Log
import io.prirolor.eglx.image.DynamicEglUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class DynamicFilterVert (private val context: Context) {

    /**
     * Set to true only at the end of init, so a draw before init does nothing, and a second
     * ifNeedInit call after init is skipped.
     */
    private var isInitialized: Boolean = false
    private lateinit var assetManager: AssetManager
    /**
     * Stays -1 until init builds the program, and is readable from outside but set only here.
     */
    var program = -1
        private set
    private var attribPosition: Int = -1
    private var uniformTexture: Int = -1
    private var attribTextureCoordinate: Int = -1

    /* Normal vertex shader params */

    private var globalUniform = -1
    private var globalTexture = -1
    private var localUniform = -1
    private var localTexture = -1
    private var fusionUniform = -1
    private var fusionTexture = -1

    /* Dynamic params */

    private var globalMap: FloatArray? = null
    private var localMap: FloatArray? = null
    private var fusionMap: FloatArray? = null

    private val globalBuffer: FloatBuffer by lazy {  createBuffer(globalSize) } // 9 * 3 * 2 floats
    private val localBuffer: FloatBuffer by lazy { createBuffer(localSize) } // 9 * 3 * 2 * 16 * 16 floats
    private val fusionBuffer: FloatBuffer by lazy { createBuffer(fusionSize) } // 16 * 16 floats

    /**
     * The context's assets must be captured before init, because loadShaderSource reads through
     * assetManager.
     */
    fun ifNeedInit() {
        if (!isInitialized) {
            assetManager = context.assets
            init()
        }
    }

    private fun init() {
        val vertexShaderSource = loadShaderSource(GLES20.GL_VERTEX_SHADER)
        val fragmentShaderSource = loadShaderSource(GLES20.GL_FRAGMENT_SHADER)

        program = DynamicEglUtils.loadProgram(vertexShaderSource, fragmentShaderSource)
        Log.d("DynamicFilterVert", "init: position:${attribPosition}")
        Log.d("DynamicFilterVert", "init: textureCoordinate:${attribTextureCoordinate}")
        Log.d("DynamicFilterVert", "init: uniformTexture:${uniformTexture}")
        attribPosition = GLES20.glGetAttribLocation(program,"position")
        attribTextureCoordinate = GLES20.glGetAttribLocation(program,"inputTextureCoordinate")
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture")

        /* Init normal vert shader params */
        globalUniform = GLES30.glGetUniformLocation(program, "globalTransform")
        localUniform = GLES30.glGetUniformLocation(program, "localTransform")
        fusionUniform = GLES30.glGetUniformLocation(program, "fusionTransform")
        // Reading capacity forces each lazy buffer to be allocated now, on the init thread, and
        // not on first use.
        globalBuffer.capacity()
        localBuffer.capacity()
        fusionBuffer.capacity()
        isInitialized = true
    }
    /**
     * All four texture units used by this class (0 for the image, 1 to 3 for the tables) are set
     * on each call, and only unit 0's binding is cleared afterwards.
     */
    fun onDraw(textureId: Int, cubeBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        if (!isInitialized || textureId == -1) return
        GLES20.glUseProgram(program)
        // glVertexAttribPointer reads from the buffer's current position, so it is rewound to make
        // the quad start at its first float. Two floats per vertex.
        cubeBuffer.position(0)
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer)
        GLES20.glEnableVertexAttribArray(attribPosition)
        textureBuffer.position(0)
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer)
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate)
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLES20.glUniform1i(uniformTexture, 0)
        }
        /* Set params */
        onDrawTask()
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0, 4)
        checkEglError()
        GLES20.glDisableVertexAttribArray(attribPosition)
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    /**
     * With no params set, the draw runs with the table samplers left as they are.
     */
    private fun onDrawTask() {
        if (!isParamsExists()) return
        // Texture names are generated on the first draw that has params and reused afterwards.
        if (globalTexture == -1) {
            val textures = IntArray(3)
            GLES30.glGenTextures(3, textures, 0)
            globalTexture = textures[0]
            localTexture = textures[1]
            fusionTexture = textures[2]
        }

        GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, globalTexture)
        setupTexParameter()
        // The global table goes in as one row of 54 single-channel texels: 54 = 9 * 3 * 2, which
        // is every float in globalBuffer.
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            GLES30.GL_R16F,
            6 * 9,
            1,
            0,
            GLES30.GL_RED,
            GLES30.GL_FLOAT,
            globalBuffer
        )
        GLES30.glUniform1i(globalUniform, 1)

        GLES30.glActiveTexture(GLES30.GL_TEXTURE2)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, localTexture)
        setupTexParameter()
        // The local table uses two channels per texel: 432 * 16 texels * 2 = 13824 floats = 9 * 3
        // * 2 * 16 * 16, matching localBuffer.
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RG16F, 54 * 8, 2 * 8, 0,
            GLES30.GL_RG, GLES30.GL_FLOAT, localBuffer)
        GLES30.glUniform1i(localUniform, 2)

        GLES30.glActiveTexture(GLES30.GL_TEXTURE3)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, fusionTexture)
        setupTexParameter()
        // A 16 by 16 single-channel texture holds the 256 fusion floats.
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_R16F, 4 * 4, 4 * 4, 0,
            GLES30.GL_RED, GLES30.GL_FLOAT, fusionBuffer)
        GLES30.glUniform1i(fusionUniform, 3)
    }

    /**
     * Linear filtering with edge clamping applies to whichever texture is bound at the time, so
     * this call must come after each glBindTexture.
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
     * Each put begins at position 0 because every earlier write rewinds the buffer. An array
     * shorter than its buffer leaves the old values in the tail, and a longer one makes put throw
     * BufferOverflowException.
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
     * tweak works on copies, so the stored maps keep the values from setDynamicParams. A later
     * call therefore starts from those values again and does not build on the last tweak. The
     * fusion buffer is only rewound.
     */
    @Throws(CloneNotSupportedException::class)
    fun tweak(strength: Float) {
        if (!isParamsExists()) return
        require(strength in 0.0f..1.0f) { "Strength must be in range 0 to 1" }
        // The null checks in isParamsExists guarantee these non-null assertions hold.
        val globalMapCopy = globalMap!!.copyOf()
        val localMapCopy = localMap!!.copyOf()
        tweakGlobalCurve(globalMapCopy, strength)
        tweakLocalCurve(localMapCopy, strength)

        globalBuffer.put(globalMapCopy).position(0)
        localBuffer.put(localMapCopy).position(0)
        fusionBuffer.position(0)
    }

    /**
     * The local table is 256 blocks of 54 floats in row-major order, and each block gets the same
     * curve change as the global table.
     */
    private fun tweakLocalCurve(map: FloatArray, strength: Float): FloatArray {
        for (i in 0 until 16) {
            for (j in 0 until 16) {
                // 每个i,j内是个子Global，对这个子Global进行Global调整
                val start = i * 16 * 9 * 3 * 2 + j * 9 * 3 * 2
                val end = start + 9 * 3 * 2
                val tempGlobal = map.copyOfRange(start, end)
                tweakGlobalCurve(tempGlobal, strength)
                // 将被操作的数组调整为新数组
                for (k in 0 until 9 * 3 * 2) {
                    map[start + k] = tempGlobal[k]
                }
            }
        }
        return map
    }

    /**
     * Walks 27 pairs of floats, with the pair index found as i * 6 + j * 2.
     */
    private fun tweakGlobalCurve(map: FloatArray, strength: Float): FloatArray {
        for (i in 0 until 9) {
            for (j in 0 until 3) {
                val index = i * 3 * 2 + j * 2
                // 调整'1'数值
                map[index] = 1 - strength + map[index] * strength
                // 调整'2'数值
                map[index + 1] *= strength
            }
        }
        return map
    }


    // size is in bytes
    private fun createBuffer(size: Int): FloatBuffer {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()).asFloatBuffer()
    }

    fun release() {
        GLES20.glDeleteProgram(program)
    }

    /**
     * Params count as present only when all three maps have been given.
     */
    private fun isParamsExists(): Boolean {
        return (globalMap != null && localMap != null && fusionMap != null)
    }

    /**
     * Only logs the error code in hex, so a draw goes on after an error.
     */
    private fun checkEglError() {
        val error = EGL14.eglGetError()
        if (error != EGL14.EGL_SUCCESS) {
            Log.e("DynamicFilter", ": EGL error: 0x${Integer.toHexString(error)}")
        }
    }

    /**
     * Maps a shader type to a fixed asset file name, and any other type throws.
     */
    private fun loadShaderSource(shaderType: Int): String {
        val fileName = when (shaderType) {
            GLES20.GL_VERTEX_SHADER -> "vert_shader.vert"
            GLES20.GL_FRAGMENT_SHADER -> "frag_shader.frag"
            GLES31.GL_COMPUTE_SHADER -> "compute_shader.glsl"
            else -> throw RuntimeException("Unknown shader type")
        }
        var result: String = ""
        // Any exception while reading is logged and not rethrown, so init still goes on to build a
        // program from the returned text.
        try {
            val inputStream = assetManager.open(fileName)
            val inputStreamReader = InputStreamReader(inputStream)
            val reader = BufferedReader(inputStreamReader)
            val stringBuilder = StringBuilder()
            var line:String?
            while (reader.readLine().also { line = it } != null) {
                stringBuilder.append(line).append("\n")
            }
            result = stringBuilder.toString()
            inputStream.close()
            inputStreamReader.close()
            reader.close()
        }
        catch (e: Exception) {
            Log.e("DynamicFilterCS","loadShaderSource Exception:",e)
        }
        return result
    }

    companion object {
        // Buffer sizes in bytes (4 bytes per float)
        private const val globalSize = 9 * 3 * 2 * 4 // 216
        private const val localSize = 9 * 3 * 2 * 16 * 16 * 4 // 55296
        private const val fusionSize = 16 * 16 * 4 // 1024
    }
}
