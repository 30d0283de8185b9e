/*
 * Wraps the native image SDK in one shared instance that lazily builds the SDK object and engine.
 * It loads the AI engine with a key, a certificate and model files mapped from the assets, and
 * keeps beautify preset JSON in memory. Callers profile a bitmap with createProfile, then fill a
 * PFCParam from a scene or beautify preset. applyParams then writes the processed pixels into a
 * destination bitmap. Each public SDK call goes through getPfcSdk or getPfcEngine, which run
 * initNative first.
 */
package io.prirolor.dynamic.pfc

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.util.Size

import dagger.hilt.android.qualifiers.ApplicationContext

import io.prirolor.dynamic.model.AppSettings
import io.prirolor.dynamic.pfc.params.BeautifyPreset
import io.prirolor.dynamic.pfc.params.ParamsRepository
import io.prirolor.shared.models.AppResult
import io.prirolor.shared.models.AppResultSuccess

import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.HashMap

import javax.inject.Inject
import javax.inject.Singleton

import photos.eyeq.dynamic.ktx.capacity
import photos.eyeq.pfcsdk.perfectlyclear.PFCParam
import photos.eyeq.pfcsdk.perfectlyclear.V10

@Singleton
class NativeManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appSettings: AppSettings
) {

    /**
     * initNative returns at once when both holders exist; its result is ignored here.
     */
    private fun getPfcSdk(): V10 {
        initNative()
        return pfcSdkHolder!!
    }

    private fun getPfcEngine() : ByteBuffer {
        initNative()
        return pfcEngineHolder!!
    }

    /**
     * Both holders are null until initNative runs, and init resets them so the next access
     * rebuilds them.
     */
    private var pfcEngineHolder: ByteBuffer? = null
    private var pfcSdkHolder: V10? = null
    private var keyHolder: String? = null //stashed key
    private var certHolder: String? = null //stashed certificate

    private val beautifyPresetsPath = ParamsRepository.beautifyPresets
    /**
     * Maps each beautify preset asset path to its JSON text; loadBeautifyPresets fills it after a
     * successful init.
     */
    private val beautifyPreset: HashMap<String, String> = HashMap()

    init {
        Log.d("NativeManager", "init: $this")
    }

    companion object {
        private val BUFFER_ORDER = ByteOrder.nativeOrder()

        private const val SDK_PIXEL_FORMAT = 2

        private const val dynamicModelName = "dynamic_model.pnne"
        private const val sdModelName = "pfcsdtflite.pnne"
        private const val radiantPresetName = "core.radiant"
        private const val radiantLooksName = "radiant.looks"
    }

    /**
     * Replaces the credentials and forces a full rebuild, because dropping both holders makes
     * initNative create a new SDK object and engine. Presets are read only when that succeeds.
     */
    suspend fun init(
        key: String,
        cert: String
    ): AppResult<Unit> {
        Log.d("NativeManager", "init manual: $this")
        pfcSdkHolder = null
        pfcEngineHolder = null
        System.gc()
        keyHolder = key
        certHolder = cert
        val result = initNative()
            if (result is AppResultSuccess) {
            loadBeautifyPresets()
        }
        return result
    }

    /**
     * Once both holders are set, this returns at once. Otherwise it creates the engine, maps both
     * model files and loads the AI engine. A stashed key or certificate wins over the appSettings
     * value, and a missing one makes checkNotNull throw IllegalStateException.
     */
    private fun initNative(): AppResult<Unit> {

        if (pfcSdkHolder != null && pfcEngineHolder != null) return AppResult.success(Unit)

        Log.d("NativeManager", "initNative: $this")

        pfcSdkHolder = V10()
        pfcEngineHolder = pfcSdkHolder!!.createEngine()

        val pfcSdk = pfcSdkHolder!!
        val pfcEngine = pfcEngineHolder!!

        val modelEngine = loadModel(dynamicModelName)
        val pfcSdModel = loadModel(sdModelName)

        val key = keyHolder ?: appSettings.dynamicApiKey
        val cert = certHolder ?: appSettings.dynamicCert
        checkNotNull(key)
        checkNotNull(cert)

        // load AI engine with Key, Certificate and model
        val loadEngineResult = pfcSdk.loadAIEngine(
            pfcEngine, key, cert, modelEngine, pfcSdModel, false
        )
        Log.d(
            "NativeManager",
            "initNative: resultCode: $loadEngineResult" +
                    " daysLeft:${pfcSdk.checkCertificate(key, cert)}"
        )

        // Any code below 1 counts as failure, so scene presets and looks are not loaded then.
        if (loadEngineResult < 1) {
            return AppResult.error("Certificate is expired or not valid, result code: $loadEngineResult")
        }

        // load additional data
        val radiantPresetsData = loadModel(radiantPresetName)
        val radiantLooksData = loadModel(radiantLooksName)

        // configure Radiant and Looks
        pfcSdk.loadScenePresets(pfcEngine, radiantPresetsData)
        pfcSdk.loadAddonLooks(pfcEngine, radiantLooksData)

        System.gc()

        return AppResult.success(Unit)
    }

    /**
     * pixels must hold at least the bitmap's bytes, as from createEmptyBuffer, and clear() makes
     * the copy start at offset 0. The stride assumes four bytes per pixel, so width 1000 gives
     * 4000.
     */
    suspend fun createProfile(bitmap: Bitmap, pixels: ByteBuffer): ByteBuffer {

        val width = bitmap.width
        val height = bitmap.height

        // evaluate the image histogram and return a buffer containing the needed profiling data
        pixels.clear()
        bitmap.copyPixelsToBuffer(pixels)

        return getPfcSdk().calc(
            width, height, width * 4, SDK_PIXEL_FORMAT,
            pixels, 0, 0, 0, null, getPfcEngine(), 0, 0
        )
    }

    fun getScene(profile: ByteBuffer): Int = getPfcSdk().getDetectedScene(profile)

    fun readScenePreset(sceneId: Int, param: PFCParam): Boolean {
        // empty the content of the AIP param
        param.reset()

        // read the data of the preset associated to the detected scene
        // the data is copied in the AIP param
        val loaded = getPfcSdk().readScenePreset(param, getPfcEngine(), sceneId) == 0
        return loaded
    }

    fun readBeautifyPreset(preset: BeautifyPreset, pfcParam: PFCParam) {
        // AiRetouch returns before the reset, leaving the param as it was.
        if (preset == BeautifyPreset.AiRetouch) return
        pfcParam.reset()
        // Throws IllegalArgumentException when the path is not in the map, for instance before
        // init succeeded or for a blank path.
        val inputStream = requireNotNull(beautifyPreset[preset.path])
        getPfcSdk().readPresetsFromStream(pfcParam, inputStream)
    }

    fun setAiStrength(strength: Int, param: PFCParam) {
        getPfcSdk().applyStrengthToParam(param, strength)
    }

    suspend fun applyParams(
        pixels: ByteBuffer,
        profile: ByteBuffer,
        param: PFCParam,
        dst: Bitmap,
        buffer: ByteBuffer? = null
    ): Int {
        val width = dst.width
        val height = dst.height
        // Rewinds pixels so that, when a separate buffer is given, put copies the whole source
        // from the start and the SDK works on the copy.
        pixels.clear()

        // if buffer is non null, copy pixels to buffer
        if (buffer != null){
            buffer.clear()
            buffer.put(pixels)
        }

        // apply changes stored in the AIP param to source image
        val processInput = if (buffer != null) buffer else pixels
        val applyCode = getPfcSdk().apply(
            width, height, width * 4, SDK_PIXEL_FORMAT,
            processInput, getPfcEngine(), profile, param
        )
        // read back the processed image
        processInput.also {
            // The processed buffer is rewound and limited to the bitmap's byte count, so
            // copyPixelsFromBuffer reads one image from offset 0.
            it.clear()
            it.limit(dst.allocationByteCount)
        }
        // A negative code leaves dst unchanged; the code is returned either way.
        if (applyCode >= 0) dst.copyPixelsFromBuffer(processInput)

        return applyCode
    }

    /**
     * Reads each non-blank preset asset into a string keyed by its path; blank paths never enter
     * the map.
     */
    private fun loadBeautifyPresets() {
        beautifyPresetsPath.forEach {
            if (it.path.isNotBlank()){
                val stream = context.assets.open(it.path)
                val mBuffer = ByteArray(stream.available())
                stream.read(mBuffer)
                stream.close()
                val jsonString = String(mBuffer)
                beautifyPreset[it.path] = jsonString
            }
        }
        System.gc()
    }

    /**
     * Memory-maps the asset's byte range read-only. The mapping stays usable after the channel and
     * descriptor are closed, and a failure while closing is only logged.
     */
    private fun loadModel(fileName: String): ByteBuffer {
        val fileDescriptor = context.assets.openFd(fileName)
        val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel
        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        val buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
        try {
            fileChannel.close()
            inputStream.close()
            fileDescriptor.close()
        } catch (e: Exception) {
            Log.e("EyeQProcessor", "loadModelFile Exception:", e)
        }

        return buffer
    }

    /**
     * Direct buffer sized to the bitmap's allocation in native byte order. An OutOfMemoryError is
     * rethrown as an Exception that names the dimensions and megapixels.
     */
    fun createEmptyBuffer(bitmap: Bitmap): ByteBuffer {
        try {
            return ByteBuffer.allocateDirect(bitmap.allocationByteCount).order(BUFFER_ORDER)
        } catch (e: OutOfMemoryError) {
            throw Exception(
                "Failed to create buffer for ${bitmap.width} x ${bitmap.height} ${getMegaPixels(bitmap)} image",
                e
            )
        }
    }

    fun createEmptyBuffer(size: Size): ByteBuffer {
        return ByteBuffer.allocateDirect(size.capacity()).order(BUFFER_ORDER)
    }

    /**
     * Width times height in millions with two decimals, so 4000 x 3000 gives 12.00 MP.
     */
    @SuppressLint("DefaultLocale")
    private fun getMegaPixels(bitmap: Bitmap): String {
        return String.format("%.2f MP", (bitmap.width * bitmap.height) / 1_000_000f)
    }
}
