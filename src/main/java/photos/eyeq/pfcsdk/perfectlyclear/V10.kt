/*
 * Wraps a native image-correction library: the companion holds integer codes, and every instance
 * method is external, bound to native code that loads when an instance is built. Images, engines
 * and profiles cross the boundary as ByteBuffers, and settings cross as a PFCParam. An engine from
 * createEngine is loaded with models, presets or looks. calc reads an image with that engine and
 * returns a ByteBuffer of the kind the status, face and apply calls take as a profile. apply then
 * receives the pixels together with the engine, profile and param.
 */
package photos.eyeq.pfcsdk.perfectlyclear

import java.nio.ByteBuffer

class V10 {
    /**
     * Codes are grouped by prefix and numbering restarts in each group, so the same Int means
     * different things depending on the parameter that receives it. BIAS has no code 4, and the
     * SKIN_ and LIP_ groups start at 1.
     */
    companion object {
        const val DCF_STANDARD = 0
        const val DCF_VIVID = 1
        const val HIGH_CONTRAST = 0
        const val HIGH_DEFINITION = 1
        const val PRESET_BEAUTIFY = 0
        const val PRESET_BEAUTIFY_PLUS = 1
        const val PRESET_DETAILS = 2
        const val PRESET_VIVID = 3
        const val PRESET_INTELLIGENT_AUTO = 4
        const val PRESET_I_AUTO_2019 = 5
        const val PRESET_I_AUTO_2019_RE = 6
        const val PRESET_I_AUTO_21 = 7
        const val PRESET_I_AUTO_21_ASIA = 8
        const val AGGRESSIVENESS_CONSERVATIVE = 0
        const val AGGRESSIVENESS_MODERATE = 1
        const val AGGRESSIVENESS_AGGRESSIVE = 2
        const val BIAS_NONE = 0
        const val BIAS_ASIAN_PREFERENCE = 1
        const val BIAS_AVERAGE_PREFERENCE = 2
        const val BIAS_BRIGHTER_PREFERENCE = 3
        const val BIAS_AUTO = 5
        const val SKIN_SMOOTH_TYPE_SUBTLE = 1
        const val SKIN_SMOOTH_TYPE_DEFAULT = 2
        const val SKIN_SMOOTH_TYPE_SUPER_SMOOTH = 3
        const val SKIN_TONING_TYPE_WHITE = 1
        const val SKIN_TONING_TYPE_PALE = 2
        const val SKIN_TONING_TYPE_WARM = 3
        const val SKIN_TONING_TYPE_TAN = 4
        const val SKIN_TONING_TYPE_FOUNDATION = 5
        const val TINT_CORRECT_AGGRESSIVE = 0
        const val TINT_CORRECT_DEFAULT = 1
        const val TINT_CORRECT_CONSERVATIVE = 2
        const val TINT_CORRECT_SPECIAL = 3
        /**
         * Pixel layout codes; each name gives the bits per pixel and the channel order, so
         * 32bppARGB, for example, is four 8-bit channels.
         */
        const val PFC_PixelFormat24bppRGB = 0
        const val PFC_PixelFormat24bppBGR = 1
        const val PFC_PixelFormat32bppABGR = 2
        const val PFC_PixelFormat48bppRGB = 3
        const val PFC_PixelFormat64bppARGB = 4
        const val PFC_PixelFormat32bppARGB = 5
        const val PFC_PixelFormat48bppBGR = 6
        const val PFC_PixelFormat64bppABGR = 7
        const val SKIN_MODE_FACE = 1
        const val SKIN_MODE_BODY = 2
        const val LIP_SHARPEN_TYPE_FINE = 1
        const val LIP_SHARPEN_TYPE_MEDIUM = 2
        const val LIP_SHARPEN_TYPE_COARSE = 3
    }

    /**
     * Runs for every instance. The JVM ignores repeated loads of a library that is already loaded,
     * and a missing library throws UnsatisfiedLinkError out of the constructor before any external
     * call can run.
     */
    init {
        System.loadLibrary("perfectlyclearpro")
        System.loadLibrary("tensorflowlite_jni")
        System.loadLibrary("tensorflowlite_gpu_jni")
    }

    external fun abnormalTintDetected(profile: ByteBuffer?, tintMethod: Int): Boolean
    external fun allocNativeBuffer(size: Long): ByteBuffer
    /**
     * Returns an Int status; the four leading Ints describe the buffer in the layout named by
     * pixelFormat.
     */
    external fun apply(
        width: Int,
        height: Int,
        stride: Int,
        pixelFormat: Int,
        buffer: ByteBuffer?,
        engine: ByteBuffer?,
        profile: ByteBuffer?,
        param: PFCParam?
    ): Int

    external fun applyStrengthToParam(param: PFCParam?, strength: Int)
    /**
     * Takes the full image, a second set of size, stride and buffer, and a PFCParam;
     * autoCorrectPreset is the same call with a preset code in place of the param.
     */
    external fun autoCorrect(
        width: Int,
        height: Int,
        stride: Int,
        pixelFormat: Int,
        buffer: ByteBuffer?,
        widthds: Int,
        heightds: Int,
        strideds: Int,
        bufferds: ByteBuffer?,
        param: PFCParam?,
        bFastFAE: Int
    ): Int

    external fun autoCorrectPreset(
        width: Int,
        height: Int,
        stride: Int,
        pixelFormat: Int,
        buffer: ByteBuffer?,
        widthds: Int,
        heightds: Int,
        strideds: Int,
        bufferds: ByteBuffer?,
        preset: Int,
        bFastFAE: Int
    ): Int

    external fun calc(
        width: Int,
        height: Int,
        stride: Int,
        pixelFormat: Int,
        buffer: ByteBuffer?,
        widthds: Int = 0,
        heightds: Int = 0,
        strideds: Int = 0,
        bufferds: ByteBuffer? = null,
        engine: ByteBuffer?,
        bFastFAE: Int = 0,
        bNoTintCalc: Int = 0
    ): ByteBuffer

    external fun checkCertificate(apiKey: String?, certificate: String?): Int
    external fun coreStatus(profile: ByteBuffer?): Int
    external fun createEngine(): ByteBuffer?
    external fun destroyEngine(bbEngine: ByteBuffer?): Void
    external fun fbFaceCount(profile: ByteBuffer?): Int
    external fun fbStatus(profile: ByteBuffer?): Int
    external fun freeNativeBuffer(buffer: ByteBuffer?): Void
    external fun getDetectedScene(profile: ByteBuffer?): Int
    /**
     * Receives a caller-owned FaceInfo, whose fields are plain vars, together with an index, and
     * returns a Boolean.
     */
    external fun getFaceInfo(profile: ByteBuffer?, face: FaceInfo?, index: Int): Boolean
    external fun getREStatus(profile: ByteBuffer?): Int
    external fun hasFaceBeautification(engine: ByteBuffer?): Boolean
    external fun isNoiseDetected(profile: ByteBuffer?, noisePreset: Int): Boolean
    external fun loadAIEngine(
        engine: ByteBuffer?,
        apiKey: String?,
        cert: String?,
        modelDynamic: ByteBuffer?,
        modelSceneDetection: ByteBuffer?,
        useGpu: Boolean
    ): Int

    external fun loadAddonLooks(engine: ByteBuffer?, addonLooks: ByteBuffer?)
    external fun loadScenePresets(engine: ByteBuffer?, scenePresets: ByteBuffer?): Int
    external fun nrStatus(profile: ByteBuffer?): Int
    external fun profileStatus(profile: ByteBuffer?): Int
    external fun reStatus(profile: ByteBuffer?): Int
    /**
     * Two ways to fill a PFCParam from presets: readPresets takes a file name, and
     * readPresetsFromStream takes the presets as a String.
     */
    external fun readPresets(param: PFCParam?, filename: String?): Int
    external fun readPresetsFromStream(param: PFCParam?, presets: String?): Int
    external fun readScenePreset(param: PFCParam?, engine: ByteBuffer?, scene: Int): Int
    external fun releaseAddonPath(): Void
    external fun releaseProfile(profile: ByteBuffer?): Void
    external fun setAddonPath(path: String?): Void
    external fun setParam(param: PFCParam?, id: Int): Int
}
