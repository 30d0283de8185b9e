/*
 * Kotlin bridge to a native library that takes an API key, certificate and mapped model buffer,
 * converts RGBA pixels into float model input, runs the model and processes its outputs. The
 * constructor loads the library and stores the handle returned by nativeNew, which the native side
 * reads. modelRun takes the FloatBuffer the conversion methods fill plus the three arrays that
 * processModelOutput takes, alongside a strength value. resetDeflicker and setDeflickerParams
 * adjust native state between runs.
 */
package photos.eyeq.dynamic.manager

import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.MappedByteBuffer

class PFCDynamicManager(
    apiKey: String,
    cert: String,
    model: MappedByteBuffer,
    useGpu: Boolean
) {
    // Handle to the native instance, read by the native side
    private val nativeObjectPointer: Long

    init {
        // Loading must come before nativeNew, because calling an external function before its
        // library is loaded throws UnsatisfiedLinkError.
        System.loadLibrary("pfc_dynamic_manager")
        nativeObjectPointer = nativeNew(
            apiKey,
            cert,
            model,
            useGpu
        )
    }

    external fun checkCertificateStatic(apiKey: String, cert: String): Int

    external fun checkCertificate(): Int

    external fun resetDeflicker()

    external fun setDeflickerParams(curveAvg: Float, imageAvg: Float)

    external fun cleanup()

    external fun nativeNew(
        apiKey: String,
        cert: String,
        model: MappedByteBuffer,
        useGpu: Boolean
    ): Long

    /**
     * The default bgr differs between the two conversion functions: true for this IntArray path,
     * false for the ByteBuffer path.
     */
    external fun modelInputFrom256RGBAArray(
        srcArray: IntArray,
        dstBuffer: FloatBuffer,
        bgr: Boolean = true,
        aLast: Boolean = true,
        flipVertical: Boolean = false
    )

    external fun modelInputFrom256RGBABuffer(
        srcBuffer: ByteBuffer,
        dstBuffer: FloatBuffer,
        bgr: Boolean = false,
        aLast: Boolean = true,
        flipVertical: Boolean = false
    )

    external fun modelRun(
        input: FloatBuffer,
        global: FloatArray,
        local: FloatArray,
        fusion: FloatArray
    ): Boolean

    external fun processModelOutput(
        global: FloatArray,
        local: FloatArray,
        fusion: FloatArray,
        strength: Float,
        flipVertical: Boolean = false
    ): Boolean
}
