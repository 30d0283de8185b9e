/*
 * Wraps the V10 image SDK and its engine buffer. init creates both, loads models and scene presets
 * from assets, and caches beautify preset text. A profile is computed from pixel data with
 * createProfile or createProfileV2, then apply or applyV2 uses that profile and a PFCParam to
 * rewrite the pixels. The preset methods fill a PFCParam from cached text or from engine scene
 * presets. pfcSdk and pfcEngine may only be touched after a successful init.
 */
package io.prirolor.dynamic.pfc.manager

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import android.util.Size
import io.prirolor.dynamic.debug.PresetParser
import io.prirolor.dynamic.pfc.params.BeautifyPreset
import io.prirolor.dynamic.pfc.params.ParamsRepository
import io.prirolor.shared.models.AppResult
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import photos.eyeq.dynamic.ktx.capacity
import photos.eyeq.pfcsdk.perfectlyclear.PFCParam
import photos.eyeq.pfcsdk.perfectlyclear.V10

class SdkManager(private val context: Context) {
    private var pfcSdkHolder: V10? = null
    private var pfcEngineHolder: ByteBuffer? = null

    /**
     * Both accessors use !!, so any call that reaches them before a successful init throws
     * NullPointerException.
     */
    private val pfcSdk get() = pfcSdkHolder!!
    private val pfcEngine get() = pfcEngineHolder!!

    private val beautifyPresets = ParamsRepository.beautifyPresets
    /**
     * Maps each preset asset path to that file's full text. The map is filled once by
     * loadBeautifyPresets, and lookups of a path it lacks return null.
     */
    private val beautifyPresetMap = HashMap<String, String>()

    private val isInitialized: Boolean
        get() = pfcSdkHolder != null && pfcEngineHolder != null

    /**
     * Reads the companion-held key and cert, so the check sees values stored by any instance.
     */
    private val isKeysExists: Boolean
        get() = !apiKeyHolder.isBlank() && !certHolder.isBlank()

    /**
     * Returns at once if already initialized. The key and cert are stored before the engine loads,
     * so they stay available for a later retry from createProfile even if this attempt fails.
     */
    suspend fun init(apiKey: String, cert: String): AppResult<Unit> {
        if (isInitialized) {
            return AppResult.success(Unit)
        }

        apiKeyHolder = apiKey
        certHolder = cert
        pfcSdkHolder = V10()
        pfcEngineHolder = pfcSdk.createEngine()

        // On failure both holders are nulled, so isInitialized stays false and the error result is
        // passed back unchanged.
        loadAIEngine(apiKey, cert).let { result ->
            if (result.isFailed) {
                pfcSdkHolder = null
                pfcEngineHolder = null
                return result
            }
        }

        // Beautify presets are cached only after the engine has loaded successfully.
        loadBeautifyPresets()
        return AppResult.success(Unit)
    }

    /**
     * Memory-maps four assets and hands them to the engine. Only the loadAIEngine code decides the
     * result: 1 or more counts as success, and 0 or a negative value becomes an error carrying
     * that code.
     */
    private fun loadAIEngine(apiKey: String, cert: String): AppResult<Unit> {
        val dynamicModel = loadModel(dynamicModelName)
        val pfcSdtflite = loadModel(pfcSdModelName)
        val preset = loadModel(radiantPresetName)
        val looks = loadModel(radiantLooksName)

        val loadEngine = pfcSdk.loadAIEngine(
            pfcEngine, apiKey, cert, dynamicModel, pfcSdtflite, false
        )
        pfcSdk.loadScenePresets(pfcEngine, preset)
        pfcSdk.loadAddonLooks(pfcEngine, looks)

        Log.d(TAG, "loadEngine: $loadEngine")

        return if (loadEngine >= 1) {
            AppResult.success(Unit)
        } else {
            AppResult.error("Certificate is expired or not valid, result code: $loadEngine")
        }
    }

    /**
     * Reads the radiant preset asset as text, turns it back into bytes and runs PresetParser on
     * them only to log the entries. Parser exceptions are logged and swallowed.
     */
    private fun parsePreset() {
        Log.i(TAG, "Parse preset")
        val assets = context.assets.open(radiantPresetName)
        val bytes = assets.bufferedReader().readText().toByteArray()
        val stream = ByteArrayInputStream(bytes)
        stream.use { inputStream ->
            try {
                // The parser returns a map whose keys are the UIDs that correspond to the map indices
                val result = PresetParser.parse(inputStream)
                Log.d(TAG, "parsePreset: result: ${result.size}")

                result.forEach {
                    Log.d(TAG, "parseMap: uid:${it.key} map:${it.value}")
                }
            } catch (ex: Exception) {
                Log.e(TAG, "parseMap Exception: ", ex)
            }
        }
    }

    private fun loadBeautifyPresets() {
        beautifyPresets.forEach { format ->
            if (format.path.isNotBlank()) {
                val stream = context.assets.open(format.path)
                val buffer = ByteArray(stream.available())
                stream.read(buffer)
                stream.close()
                // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                beautifyPresetMap[format.path] = String(buffer)
            }
        }
    }

    /**
     * Copies the bitmap into inputBuffer itself, unlike createProfile, and does not check init.
     * Row stride is width * 4 bytes, so a 1080-pixel-wide image gives 4320 bytes per row.
     */
    suspend fun createProfileV2(bitmap: Bitmap, inputBuffer: ByteBuffer): ByteBuffer {
        val width = bitmap.width
        val height = bitmap.height

        // clear sets the position back to 0 so the pixel copy starts at the front. The buffer must
        // hold at least allocationByteCount bytes or the copy throws.
        inputBuffer.clear()
        bitmap.copyPixelsToBuffer(inputBuffer)
        return pfcSdk.calc(
            width,
            height,
            width * 4,
            SDK_PIXEL_FORMAT,
            inputBuffer,
            0,
            0,
            0,
            null,
            pfcEngine,
            0,
            0,
        )
    }

    /**
     * Expects inputBuffer to be filled already. If the engine is not loaded, it re-runs init with
     * the stored key and cert. With no stored keys, error() throws IllegalStateException.
     */
    suspend fun createProfile(bitmap: Bitmap, inputBuffer: ByteBuffer): ByteBuffer {
        val width = bitmap.width
        val height = bitmap.height
        val time = SystemClock.uptimeMillis()
        if (!isInitialized) {
            if (!isKeysExists) {
                error("SDK keys are not initialized")
            }

            init(apiKeyHolder, certHolder)
        }

        val profile: ByteBuffer = pfcSdk.calc(
            width,
            height,
            width * 4,
            SDK_PIXEL_FORMAT,
            inputBuffer,
            0,
            0,
            0,
            null,
            pfcEngine,
            0,
            0,
        )

        // Logs the milliseconds from entry to the end of calc, including any lazy init.
        Log.d(TAG, "calc: size: ${width} x ${height} time: ${SystemClock.uptimeMillis() - time}")
        return profile
    }

    /**
     * Processes the pixels in outputBuffer in place. Only a non-negative result writes them back
     * into the same bitmap, and the apply duration in ms is returned either way.
     */
    suspend fun applyV2(
        bitmap: Bitmap,
        beautifyConfig: PFCParam,
        profile: ByteBuffer,
        inputBuffer: ByteBuffer,
        outputBuffer: ByteBuffer,
    ): Long {
        val width = bitmap.width
        val height = bitmap.height

        // After clear, put copies inputBuffer's whole capacity, so outputBuffer must be at least
        // as large or BufferOverflowException is thrown.
        inputBuffer.clear()
        outputBuffer.clear()
        outputBuffer.put(inputBuffer)
        val apply = SystemClock.uptimeMillis()
        val result = pfcSdk.apply(
            width,
            height,
            width * 4,
            SDK_PIXEL_FORMAT,
            outputBuffer,
            pfcEngine,
            profile,
            beautifyConfig
        )
        val time = SystemClock.uptimeMillis() - apply
        // rewind puts the position back to 0 so copyPixelsFromBuffer reads from the first pixel.
        outputBuffer.rewind()
        if (result >= 0) {
            bitmap.copyPixelsFromBuffer(outputBuffer)
        }
        return time
    }

    /**
     * Returns a new ARGB_8888 bitmap, or null when the SDK result is negative. If no output buffer
     * is passed, a direct one sized to the bitmap is allocated for each call.
     */
    suspend fun apply(
        bitmap: Bitmap,
        beautifyConfig: PFCParam,
        profile: ByteBuffer,
        inputBuffer: ByteBuffer,
        outputBuffer: ByteBuffer? = null,
    ): Bitmap? {
        val buffer = outputBuffer ?: createEmptyBuffer(bitmap)

        inputBuffer.clear()
        buffer.clear()
        buffer.put(inputBuffer)
        val width = bitmap.width
        val height = bitmap.height

        val result = pfcSdk.apply(
            width,
            height,
            width * 4,
            SDK_PIXEL_FORMAT,
            buffer,
            pfcEngine,
            profile,
            beautifyConfig
        )

        buffer.rewind()
        val resultBitmap: Bitmap?
        if (result >= 0) {
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            resultBitmap.copyPixelsFromBuffer(buffer)
            // Leaves a caller-supplied buffer reset for its next use.
            buffer.clear()
        } else {
            resultBitmap = null
        }

        return resultBitmap
    }

    /**
     * Unlike applyBeautifyPreset, this does not reset the config first, so the None preset is read
     * over the existing values. It throws if the presets were never loaded.
     */
    fun applyNonePreset(beautifyConfig: PFCParam) {
        val preset = beautifyPresetMap[BeautifyPreset.None.path]
        requireNotNull(preset)
        pfcSdk.readPresetsFromStream(beautifyConfig, preset)
    }

    fun applyBeautifyPreset(preset: BeautifyPreset, beautifyConfig: PFCParam) {
        // AiRetouch leaves the config untouched. Every other preset resets it and then loads its
        // cached text.
        if (preset == BeautifyPreset.AiRetouch) {
            return
        }
        beautifyConfig.reset()
        val beautifyPreset = beautifyPresetMap[preset.path]
        requireNotNull(beautifyPreset)
        pfcSdk.readPresetsFromStream(beautifyConfig, beautifyPreset)
    }

    /**
     * A null profile gives -1. Otherwise the SDK's detected scene id is returned.
     */
    fun getScene(profile: ByteBuffer?): Int {
        if (profile == null) {
            return -1
        }

        val now = SystemClock.uptimeMillis()
        val sdkId = pfcSdk.getDetectedScene(profile)

        Log.d(TAG, "getScene: sceneId:$sdkId time:" + (SystemClock.uptimeMillis() - now) + " mls")
        return sdkId
    }

    fun applyScenePreset(sceneId: Int, config: PFCParam): Boolean {
        config.reset()
        val preset7 = pfcSdk.readScenePreset(config, pfcEngine, sceneId)
        // Only a return code of 0 counts as success. The config has already been reset in either
        // case.
        return preset7 == 0
    }

    fun setAiStrength(strengthValue: Int, beautifyConfig: PFCParam) {
        pfcSdk.applyStrengthToParam(beautifyConfig, strengthValue)
    }

    fun createEmptyBuffer(bitmap: Bitmap): ByteBuffer {
        // Sized by allocationByteCount, which covers every pixel row, in native byte order.
        return ByteBuffer.allocateDirect(bitmap.allocationByteCount)
            .order(BUFFER_ORDER)
    }

    fun createEmptyBuffer(size: Size): ByteBuffer {
        // Capacity comes from the Size.capacity() extension.
        return ByteBuffer.allocateDirect(size.capacity())
            .order(BUFFER_ORDER)
    }

    /**
     * Maps the asset's byte range read-only. The mapping stays valid after the channel and
     * descriptor are closed. openFd needs the asset stored uncompressed. Close failures are only
     * logged.
     */
    private fun loadModel(assetsName: String): MappedByteBuffer {
        val assetFileDescriptor = context.assets.openFd(assetsName)
        val inputStream = FileInputStream(assetFileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel
        val startOffset = assetFileDescriptor.startOffset
        val declaredLength = assetFileDescriptor.declaredLength
        val byteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
        try {
            fileChannel.close()
            inputStream.close()
            assetFileDescriptor.close()
        } catch (e: java.lang.Exception) {
            Log.e("EyeQProcessor", "loadModelFile Exception:", e)
        }

        return byteBuffer
    }

    /**
     * The substring runs from the start of the opening tag to just before the closing tag, so
     * "<names>a</names>" logs "<names>a". If either tag is missing, indexOf gives -1 and substring
     * throws.
     */
    private fun printPresetSource(beautifyPreset: String) {
        val tagString = "<names>"
        val tagEndString = "</names>"
        val indexStart = beautifyPreset.indexOf(tagString)
        val indexEnd = beautifyPreset.indexOf(tagEndString)
        val source = beautifyPreset.substring(indexStart, indexEnd)
        Log.d("PerfectlyClear", "printPresetSource: beautifyPreset Source:" + source.replace("\n", ""))
    }

    companion object {
        private const val TAG = "SdkManager"
        /**
         * Held in the companion, so the credentials are shared by every SdkManager in the process.
         */
        private var apiKeyHolder: String = ""
        private var certHolder: String = ""
        private const val dynamicModelName = "dynamic_model.pnne"
        private const val pfcSdModelName = "pfcsdtflite.pnne"
        private const val radiantPresetName = "subtle.radiant"
        private const val radiantLooksName = "radiant.looks"
        private const val sdPresetName = "sd.preset"
        private const val SDK_PIXEL_FORMAT = 2
        private const val SDK_PIXEL_FORMAT_2 = 5
        private val BUFFER_ORDER = ByteOrder.nativeOrder()
    }
}
