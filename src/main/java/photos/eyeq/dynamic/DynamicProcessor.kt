/*
 * Wraps a PFCDynamicManager that runs the dynamic.pnne model on 256×256 RGBA input and returns its
 * results as DynamicOutputs. setLicence must come before init, because init builds the manager and
 * that fails without a key and cert. For stills, processImagePreview scales the bitmap, converts
 * it, runs the model and post-processes the result. processImage then renders the full image with
 * those outputs. For video, processVideoFrame converts every frame but runs the model only on some
 * of them. All calls share one set of buffers, arrays and one DynamicOutputs, so each call
 * overwrites what the previous one produced.
 */
package photos.eyeq.dynamic

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.util.Size
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.MappedByteBuffer
import photos.eyeq.dynamic.bench.EyeQBenchListener
import photos.eyeq.dynamic.eglx.EglxUtils
import photos.eyeq.dynamic.image.OffScreenSurface
import photos.eyeq.dynamic.ktx.total
import photos.eyeq.dynamic.manager.PFCDynamicManager
import photos.eyeq.dynamic.model.DynamicOutputs
import photos.eyeq.dynamic.utils.EyeQUtils

class DynamicProcessor (context: Context) {

    /**
     * Becomes true after init and is never set back to false by this class.
     */
    val isInitialized: Boolean
        get() = isInitializedHolder

    private val inputSize = Size(256, 256)
    private val eyeQUtils = EyeQUtils(context)

    /**
     * First read inside initDynamicManager, so the model file is loaded only when a manager is
     * first built.
     */
    private val modelBuffer: MappedByteBuffer by lazy {
        eyeQUtils.loadModelFile(LITE_MODEL_FILE)
    }

    private var useGpu: Boolean = true
    private var isInitializedHolder: Boolean = false
    private var apiKeyHolder: String? = null
    private var certHolder: String? = null
    private var dynamicManager: PFCDynamicManager? = null
    private var benchListener: EyeQBenchListener? = null

    /**
     * These arrays are filled by modelRun and then passed to processModelOutput; dynamicOutput
     * wraps these same arrays.
     */
    private val globalArray: FloatArray by lazy { FloatArray(54) }
    private val localArray: FloatArray by lazy { FloatArray(13824) }
    private val fusionArray: FloatArray by lazy { FloatArray(256) }

    /**
     * RGB * 256 * 256 = 196,608 floats, which hold the converted model input.
     */
    private val inputBuffer: FloatBuffer by lazy {
        EglxUtils.createFloatBuffer(RGB * inputSize.total)
    }

    /**
     * RGBA * 256 * 256 = 262,144 bytes, which is enough for a 256×256 ARGB_8888 bitmap copied by
     * copyPixelsToBuffer.
     */
    private val inputImageBuffer: ByteBuffer by lazy {
        EglxUtils.createBuffer(RGBA * inputSize.total)
    }

    /**
     * Every processing method returns this single object, so callers see its contents change on
     * the next call.
     */
    private val dynamicOutput: DynamicOutputs by lazy { DynamicOutputs(globalArray, localArray, fusionArray) }

    private var deflickerCurveAvg = 0f
    private var deflickerImgAvg = 0f

    private var inferenceSkipFrames = 0
    /**
     * Counts frames since the last inference pass; it is reset to 0 on each pass, which keeps it
     * below inferenceSkipFrames.
     */
    private var frameIndex = 0

    /**
     * With recreate false, only the licence is stored for the next init; with recreate true, a new
     * manager is built immediately.
     */
    fun setLicence(apiKey : String, cert : String, recreate: Boolean = false) {
        apiKeyHolder = apiKey
        certHolder = cert
        if (recreate) {
            initDynamicManager()
        }
    }

    fun setDeflickerParams(skipFrames: Int, curveAvg: Float, imgAvg: Float) {
        // check throws IllegalStateException when either average falls outside 0 to 1; skipFrames
        // is not range-checked.
        check(curveAvg in 0f..1f)
        check(imgAvg in 0f..1f)

        // The values are kept so that initDynamicManager can reapply them to any manager built
        // later.
        inferenceSkipFrames = skipFrames
        deflickerCurveAvg = curveAvg
        deflickerImgAvg = imgAvg
        dynamicManager?.setDeflickerParams(curveAvg, imgAvg)
    }

    fun init(useGpu: Boolean) {

        // The existing manager is reused only when the GPU choice is unchanged; switching useGpu
        // rebuilds it.
        if (dynamicManager != null && this.useGpu == useGpu) {
            isInitializedHolder = true
            return
        }

        this.useGpu = useGpu
        initDynamicManager()

        isInitializedHolder = true
    }

    fun setBenchListener(listener: EyeQBenchListener) {
        benchListener = listener
    }

    private fun initDynamicManager() {
        // Throws if setLicence has not been called, so setLicence must come before init.
        val apiKey = apiKeyHolder ?: throw IllegalStateException("Check failed.")
        val cert = certHolder?: throw IllegalStateException("Check failed.")

        dynamicManager = PFCDynamicManager(apiKey,cert, modelBuffer, useGpu)

        dynamicManager?.setDeflickerParams(deflickerCurveAvg, deflickerImgAvg)

        Log.d(TAG, "initDynamicManager: daysLeft:${dynamicManager?.checkCertificate()}")
    }

    fun resetDeflicker() {
        Log.d(TAG, "startDeflicker: ")
        dynamicManager?.resetDeflicker()
        frameIndex = 0
    }

    /**
     * Runs inference on a 256×256 copy, then renders the full-size bitmap with those outputs on a
     * temporary off-screen surface, which is released before returning.
     */
    fun processImage(bitmap: Bitmap, strength: Float = 1.0f): Bitmap {
        val outputs = processImagePreview(bitmap, strength)

        val offScreen = OffScreenSurface()
        offScreen.setBitmap(bitmap)
        offScreen.setDynamicParams(outputs)
        offScreen.requestRender()
        val result = offScreen.getResultBitmap()
        offScreen.release()

        return result
    }

    fun processImagePreview(bitmap: Bitmap, strength: Float = 1.0f): DynamicOutputs {

        // createScaledBitmap can return the same bitmap when it is already 256×256, so only a
        // distinct copy is recycled.
        val inputBitmap = Bitmap.createScaledBitmap(bitmap, inputSize.width, inputSize.height, true)
        inputImageBuffer.rewind()
        inputBitmap.copyPixelsToBuffer(inputImageBuffer)
        if (inputBitmap !== bitmap) inputBitmap.recycle()

        // If init has not been called, the manager is null, every call is skipped, and the
        // previous or zero-filled outputs are returned.
        dynamicManager?.modelInputFrom256RGBABuffer(inputImageBuffer, inputBuffer)
        dynamicManager?.modelRun(inputBuffer, globalArray, localArray, fusionArray)
        dynamicManager?.processModelOutput(globalArray, localArray, fusionArray, strength)

        return dynamicOutput
    }

    fun processVideoFrame(frameBuffer: ByteBuffer, strength: Float, invert: Boolean = false): DynamicOutputs? {

        // inference runs only on every inferenceSkipFrames-th frame; other frames return null
        val isInferencePass = frameIndex.toFloat() % inferenceSkipFrames

        inputBuffer.rewind()
        // Conversion happens on every frame, including frames that skip the model.
        dynamicManager?.modelInputFrom256RGBABuffer(frameBuffer, inputBuffer)

        val outputs = if (frameIndex == 0 || isInferencePass == 0f || isInferencePass.isNaN()) {
            frameIndex = 0

            dynamicManager?.modelRun(inputBuffer, globalArray, localArray, fusionArray)
            // Only this video path passes invert to processModelOutput.
            dynamicManager?.processModelOutput(globalArray, localArray, fusionArray, strength, invert)

            dynamicOutput
        } else null

        frameIndex ++

        return outputs

    }

    /**
     * Runs the model on every frame and leaves frameIndex untouched.
     */
    fun processVideoFrameDebug(frameBuffer: ByteBuffer, strength: Float): DynamicOutputs {

        inputBuffer.rewind()
        dynamicManager?.modelInputFrom256RGBABuffer(frameBuffer, inputBuffer)

        dynamicManager?.modelRun(inputBuffer, globalArray, localArray, fusionArray)
        dynamicManager?.processModelOutput(globalArray, localArray, fusionArray, strength)

        return dynamicOutput
    }


    fun processTranscoderFrame(frameBuffer: ByteBuffer, strength: Float = 1.0f): DynamicOutputs {

        // Advances the same frame counter as processVideoFrame; on skipped frames, the returned
        // object still holds the last inference results.
        processVideoFrame(frameBuffer, strength)

        return dynamicOutput
    }

    fun getDaysLeft(): Int {
        // -1 means no manager has been built yet.
        return dynamicManager?.checkCertificate() ?: -1
    }

    fun checkCertificate(apiKey: String, cert: String): Int {
        // An existing manager is required even though the key and cert are passed in; before init
        // this returns -1.
        return dynamicManager?.checkCertificateStatic(apiKey, cert)?: -1
    }

    fun isDelegateSupported(): Boolean {
        return eyeQUtils.isDelegateSupported()
    }

    companion object {

        private const val TAG = "DynamicProcessor"

        private const val LITE_MODEL_FILE = "dynamic.pnne"

        /**
         * Channel counts used to size the float input buffer and the byte image buffer.
         */
        private const val RGB = 3
        private const val RGBA = 4

    }

}
