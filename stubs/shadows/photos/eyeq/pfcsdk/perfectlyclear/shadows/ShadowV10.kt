// Stand-in for the unserved native library perfectlyclearpro behind V10: a Robolectric shadow doing plain image work.
package photos.eyeq.pfcsdk.perfectlyclear.shadows

import android.graphics.Bitmap
import android.graphics.Color
import java.lang.reflect.Modifier
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import photos.eyeq.pfcsdk.perfectlyclear.PFCParam
import photos.eyeq.pfcsdk.perfectlyclear.V10

/**
 * The native calls V10 makes, done in Kotlin. The licence is always refused: loadAIEngine returns
 * a code below 1 and checkCertificate gives no days left. calc measures the image into a profile
 * buffer (channel means, luminance spread, saturation, skin share, luminance histogram), the scene
 * is chosen from those measurements, presets are `name=value` lines read into PFCParam fields, and
 * apply changes the pixels from the PFCParam values.
 */
@Implements(V10::class)
class ShadowV10 {

    @Implementation
    fun createEngine(): ByteBuffer? = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).putInt(0, ENGINE_MAGIC)

    @Implementation
    fun checkCertificate(apiKey: String?, certificate: String?): Int = 0

    @Implementation
    fun loadAIEngine(
        engine: ByteBuffer?,
        apiKey: String?,
        cert: String?,
        modelDynamic: ByteBuffer?,
        modelSceneDetection: ByteBuffer?,
        useGpu: Boolean
    ): Int = LICENSE_REFUSED

    @Implementation
    fun calc(
        width: Int,
        height: Int,
        stride: Int,
        pixelFormat: Int,
        buffer: ByteBuffer?,
        widthds: Int,
        heightds: Int,
        strideds: Int,
        bufferds: ByteBuffer?,
        engine: ByteBuffer?,
        bFastFAE: Int,
        bNoTintCalc: Int
    ): ByteBuffer {
        val layout = Layout.of(pixelFormat)
        requireNotNull(buffer) { "no pixels" }
        require(width > 0 && height > 0 && stride >= width * layout.size) { "bad image size" }
        val histogram = IntArray(256)
        var sumR = 0.0; var sumG = 0.0; var sumB = 0.0; var sumL = 0.0; var sumL2 = 0.0; var sumS = 0.0
        var skin = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                val at = y * stride + x * layout.size
                val r = (buffer.get(at + layout.r).toInt() and 0xFF) / 255f
                val g = (buffer.get(at + layout.g).toInt() and 0xFF) / 255f
                val b = (buffer.get(at + layout.b).toInt() and 0xFF) / 255f
                val l = luma(r, g, b)
                histogram[(l * 255).roundToInt()]++
                sumR += r; sumG += g; sumB += b; sumL += l; sumL2 += l * l
                sumS += max(r, max(g, b)) - min(r, min(g, b))
                if (isSkin(r, g, b)) skin++
            }
        }
        val n = (width * height).toDouble()
        val meanL = sumL / n
        return ByteBuffer.allocateDirect(PROFILE_SIZE).order(ByteOrder.nativeOrder()).apply {
            putInt(PROFILE_MAGIC).putInt(width).putInt(height)
            putFloat((sumR / n).toFloat()).putFloat((sumG / n).toFloat()).putFloat((sumB / n).toFloat())
            putFloat(meanL.toFloat()).putFloat(sqrt(max(0.0, sumL2 / n - meanL * meanL)).toFloat())
            putFloat((sumS / n).toFloat()).putFloat((skin / n).toFloat())
            histogram.forEach { putInt(it) }
            rewind()
        }
    }

    /** Scene ids as V10 reports them, picked from the measured colour and light of the image. */
    @Implementation
    fun getDetectedScene(profile: ByteBuffer?): Int {
        val p = Profile.read(profile) ?: return -1
        return when {
            p.saturation < 0.04f -> SCENE_BLACK_AND_WHITE
            p.luma < 0.22f -> SCENE_NIGHT
            p.skin > 0.25f -> SCENE_PEOPLE
            p.meanB > p.meanR + 0.08f && p.meanG > p.meanR -> SCENE_UNDERWATER
            p.luma > 0.7f && p.saturation < 0.12f -> SCENE_WINTER
            p.meanG > p.meanR && p.meanG > p.meanB -> SCENE_LANDSCAPE
            p.meanR > p.meanB + 0.15f && p.saturation > 0.3f -> SCENE_FOOD
            else -> SCENE_AUTO
        }
    }

    @Implementation
    fun readScenePreset(param: PFCParam?, engine: ByteBuffer?, scene: Int): Int {
        if (param == null) return -1
        // Original (0) is the uncorrected image: nothing to read.
        if (scene == 0) return 0
        val preset = SCENE_PRESETS[scene] ?: return -1
        return readPresetsFromStream(param, AUTO_PRESET + preset)
    }

    /** Reads `name=value` lines into the PFCParam fields of those names; # starts a comment. */
    @Implementation
    fun readPresetsFromStream(param: PFCParam?, presets: String?): Int {
        if (param == null || presets == null) return -1
        presets.lineSequence().map { it.substringBefore('#').trim() }.filter { '=' in it }.forEach { line ->
            val name = line.substringBefore('=').trim()
            val value = line.substringAfter('=').trim()
            val field = runCatching { PFCParam::class.java.getDeclaredField(name) }.getOrNull() ?: return@forEach
            if (Modifier.isStatic(field.modifiers)) return@forEach
            field.isAccessible = true
            when (field.type) {
                Boolean::class.javaPrimitiveType -> field.setBoolean(param, value == "1" || value.toBoolean())
                Int::class.javaPrimitiveType -> value.toIntOrNull()?.let { field.setInt(param, it) }
                Float::class.javaPrimitiveType -> value.toFloatOrNull()?.let { field.setFloat(param, it) }
                String::class.java -> field.set(param, value)
            }
        }
        return 0
    }

    /** Scales every level of param (the i and f fields and LUT strengths) by strength / 100. */
    @Implementation
    fun applyStrengthToParam(param: PFCParam?, strength: Int) {
        if (param == null) return
        val scale = strength.coerceIn(0, 100) / 100f
        for (field in PFCParam::class.java.declaredFields) {
            val level = field.name.substringAfter('_')
            if (Modifier.isStatic(field.modifiers)) continue
            if (!level.startsWith('i') && !level.startsWith('f') && !level.endsWith("Strength")) continue
            field.isAccessible = true
            when (field.type) {
                Int::class.javaPrimitiveType -> field.setInt(param, (field.getInt(param) * scale).roundToInt())
                Float::class.javaPrimitiveType -> field.setFloat(param, field.getFloat(param) * scale)
            }
        }
    }

    @Implementation
    fun apply(
        width: Int,
        height: Int,
        stride: Int,
        pixelFormat: Int,
        buffer: ByteBuffer?,
        engine: ByteBuffer?,
        profile: ByteBuffer?,
        param: PFCParam?
    ): Int {
        val layout = runCatching { Layout.of(pixelFormat) }.getOrNull() ?: return ERROR_FORMAT
        if (buffer == null || param == null || width <= 0 || height <= 0) return ERROR_ARGUMENT
        if (stride < width * layout.size || buffer.capacity() < stride * (height - 1) + width * layout.size) {
            return ERROR_ARGUMENT
        }
        val p = Profile.read(profile) ?: return ERROR_PROFILE
        val count = width * height
        val rgb = FloatArray(count * 3)
        for (i in 0 until count) {
            val at = (i / width) * stride + (i % width) * layout.size
            rgb[i * 3] = (buffer.get(at + layout.r).toInt() and 0xFF) / 255f
            rgb[i * 3 + 1] = (buffer.get(at + layout.g).toInt() and 0xFF) / 255f
            rgb[i * 3 + 2] = (buffer.get(at + layout.b).toInt() and 0xFF) / 255f
        }
        // Neighbourhood work first: noise removal and skin smoothing blend toward a 3x3 mean,
        // sharpening pushes away from it.
        val smooth = if (param.fb_bSmooth && param.fb_bEnabled) param.fb_iSmoothLevel / 100f else 0f
        val denoise = if (param.nr_bEnabled) 0.5f else 0f
        val sharpen = if (param.core_bSharpen && param.core_bEnabled) param.core_fSharpenScale / 3f else 0f
        if (smooth > 0f || denoise > 0f || sharpen != 0f) {
            val blur = boxBlur(rgb, width, height)
            for (i in 0 until count) {
                val skin = isSkin(rgb[i * 3], rgb[i * 3 + 1], rgb[i * 3 + 2])
                val toBlur = denoise + if (skin) smooth else 0f
                for (c in 0..2) {
                    val k = i * 3 + c
                    val v = rgb[k] + (blur[k] - rgb[k]) * min(1f, toBlur)
                    rgb[k] = v + (v - blur[k]) * sharpen
                }
            }
        }
        val look = Look.of(param)
        val px = FloatArray(3)
        for (i in 0 until count) {
            px[0] = rgb[i * 3]; px[1] = rgb[i * 3 + 1]; px[2] = rgb[i * 3 + 2]
            if (param.core_bEnabled) core(px, param, p)
            dynamic(px, param, p)
            if (param.fb_bEnabled && isSkin(px[0], px[1], px[2])) skin(px, param)
            look?.apply(px)
            finish(px, param)
            val at = (i / width) * stride + (i % width) * layout.size
            buffer.put(at + layout.r, to8(px[0]))
            buffer.put(at + layout.g, to8(px[1]))
            buffer.put(at + layout.b, to8(px[2]))
        }
        return 0
    }

    private fun core(px: FloatArray, param: PFCParam, p: Profile) {
        // Exposure: a gamma lift that grows with core_iStrength and with how dark the image is.
        if (param.core_iStrength != 0) {
            val gamma = 1f + param.core_iStrength / 150f * (0.25f + max(0f, 0.5f - p.luma))
            for (c in 0..2) px[c] = px[c].coerceIn(0f, 1f).pow(1f / gamma)
        }
        // Tint removal: each channel moves toward the grey of the measured channel means.
        if (param.core_bDCF) {
            val f = param.core_fDCF.coerceIn(0f, 1f)
            px[0] *= 1f + f * (p.luma / max(p.meanR, 0.01f) - 1f)
            px[1] *= 1f + f * (p.luma / max(p.meanG, 0.01f) - 1f)
            px[2] *= 1f + f * (p.luma / max(p.meanB, 0.01f) - 1f)
        }
        if (param.core_bContrast) {
            val k = 1f + param.core_iContrast / 200f
            for (c in 0..2) px[c] = p.luma + (px[c] - p.luma) * k
        }
        if (param.core_bLocalContrast) {
            val s = param.core_iLocalContrast / 100f * 0.8f
            for (c in 0..2) px[c] = px[c] - s * sin(2 * PI.toFloat() * px[c].coerceIn(0f, 1f)) / (2 * PI.toFloat())
        }
        if (param.core_bLightDiffusion) {
            val f = param.core_fLightDiffusion * 0.3f
            for (c in 0..2) px[c] = px[c] + f * (sqrt(px[c].coerceIn(0f, 1f)) - px[c])
        }
        if (param.core_eBias != 0) {
            for (c in 0..2) px[c] *= 1f + param.core_fBiasScale * 0.15f
        }
        if (param.core_iBlackEnhancement != 0) {
            val b = param.core_iBlackEnhancement / 1000f
            for (c in 0..2) px[c] = (px[c] - b) / (1f - b)
        }
        if (param.core_bVibrancy) vibrance(px, param.core_iVibrancy / 100f)
    }

    private fun dynamic(px: FloatArray, param: PFCParam, p: Profile) {
        if (param.v3_bDynamic) {
            // Shadows open and highlights fold in toward mid grey; white balance toward the means.
            val d = param.v3_iDynamic / 100f * 0.35f
            val l = luma(px[0], px[1], px[2])
            val shift = d * (0.5f - l) * (1f - abs(2f * l - 1f))
            for (c in 0..2) px[c] += shift
            val wb = param.v3_iDynamicWB / 100f * 0.5f
            px[0] *= 1f + wb * (p.luma / max(p.meanR, 0.01f) - 1f)
            px[2] *= 1f + wb * (p.luma / max(p.meanB, 0.01f) - 1f)
        }
        if (param.v3_iColorVibrancy != 0) vibrance(px, param.v3_iColorVibrancy / 100f)
        // Sky and foliage LUTs: saturate blue or green dominated pixels.
        if (param.v3_lutInputSkyGUID != PFCParam.NONE_GUID && px[2] > px[0] && px[2] > px[1]) {
            saturate(px, 1f + param.v3_lutInputSkyStrength / 200f)
        }
        if (param.v3_lutInputFoliageGreenGUID != PFCParam.NONE_GUID && px[1] > px[0] && px[1] > px[2]) {
            saturate(px, 1f + param.v3_lutInputFoliageGreenStrength / 200f)
        }
    }

    private fun skin(px: FloatArray, param: PFCParam) {
        if (param.fb_bSkinToning) {
            val t = param.fb_iSkinToning / 100f * 0.08f
            px[0] += t; px[2] -= t
        }
        if (param.fb_bBlush) px[0] += param.fb_iBlush / 100f * 0.06f
        if (param.fb_bDeFlash) {
            val l = luma(px[0], px[1], px[2])
            if (l > 0.7f) for (c in 0..2) px[c] -= (l - 0.7f) * param.fb_iDeFlash / 100f
        }
    }

    private fun finish(px: FloatArray, param: PFCParam) {
        val temp = param.v3_iFinishTemp / 100f * 0.1f
        px[0] += temp; px[2] -= temp
        px[1] -= param.v3_iFinishTint / 100f * 0.08f
        val gain = 2f.pow(param.v3_iFinishExposure / 100f)
        for (c in 0..2) px[c] *= gain
        val l = luma(px[0], px[1], px[2])
        val tone = param.v3_iFinishHighlights / 100f * 0.3f * max(0f, l - 0.5f) +
            param.v3_iFinishShadows / 100f * 0.3f * max(0f, 0.5f - l) +
            param.v3_iFinishWhites / 100f * 0.15f * l * l +
            param.v3_iFinishBlacks / 100f * 0.15f * (1f - l) * (1f - l)
        val k = 1f + param.v3_iFinishContrast / 200f
        for (c in 0..2) px[c] = 0.5f + (px[c] + tone - 0.5f) * k
        if (param.v3_iFinishVibrancy != 0) vibrance(px, param.v3_iFinishVibrancy / 100f)
        saturate(px, 1f + param.v3_iFinishSaturation / 100f)
    }

    /** A look made from its guid: a tint colour and a saturation, mixed in by the output strength. */
    private class Look(private val tint: FloatArray, private val sat: Float, private val contrast: Float, private val mix: Float) {
        fun apply(px: FloatArray) {
            val src = px.copyOf()
            saturate(px, sat)
            for (c in 0..2) px[c] = 0.5f + (px[c] * (0.8f + 0.4f * tint[c]) - 0.5f) * contrast
            for (c in 0..2) px[c] = src[c] + (px[c] - src[c]) * mix
        }

        companion object {
            fun of(param: PFCParam): Look? {
                val guid = param.v3_lutOutputGUID
                if (guid == PFCParam.NONE_GUID || guid.length < 8 || param.v3_lutOutputStrength <= 0) return null
                val bytes = (0 until 4).map { guid.substring(it * 2, it * 2 + 2).toIntOrNull(16) ?: 128 }
                val tint = FloatArray(3) { bytes[it] / 255f }
                val sat = (bytes[3] / 128f) * (1f + param.v3_iOutLUTsaturation / 100f)
                val contrast = 1f + param.v3_iOutLUTcontrast / 200f
                return Look(tint, sat, contrast, min(1f, param.v3_lutOutputStrength / 200f))
            }
        }
    }

    private class Profile(
        val meanR: Float, val meanG: Float, val meanB: Float,
        val luma: Float, val spread: Float, val saturation: Float, val skin: Float
    ) {
        companion object {
            fun read(profile: ByteBuffer?): Profile? {
                if (profile == null || profile.capacity() < PROFILE_SIZE || profile.getInt(0) != PROFILE_MAGIC) return null
                val f = { i: Int -> profile.getFloat(12 + i * 4) }
                return Profile(f(0), f(1), f(2), f(3), f(4), f(5), f(6))
            }
        }
    }

    /** Byte offsets of the channels and the pixel size of the 8-bit pixel formats. */
    private class Layout(val r: Int, val g: Int, val b: Int, val size: Int) {
        companion object {
            /**
             * 32bppABGR is the byte order of an ARGB_8888 Bitmap. Devices keep it as R,G,B,A; the
             * host graphics under Robolectric may keep B,G,R,A, so the red byte is looked up once.
             */
            private val bitmapLayout by lazy {
                val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.RED) }
                val bytes = ByteBuffer.allocate(4).also { bitmap.copyPixelsToBuffer(it) }
                bitmap.recycle()
                val r = if (bytes.get(2) == 0xFF.toByte()) 2 else 0
                Layout(r, 1, 2 - r, 4)
            }

            fun of(pixelFormat: Int): Layout = when (pixelFormat) {
                V10.PFC_PixelFormat24bppRGB -> Layout(0, 1, 2, 3)
                V10.PFC_PixelFormat24bppBGR -> Layout(2, 1, 0, 3)
                V10.PFC_PixelFormat32bppABGR -> bitmapLayout
                V10.PFC_PixelFormat32bppARGB -> Layout(2, 1, 0, 4)
                else -> throw IllegalArgumentException("unsupported pixel format $pixelFormat")
            }
        }
    }

    companion object {
        private const val ENGINE_MAGIC = 0x50464345
        private const val PROFILE_MAGIC = 0x50464350
        private const val PROFILE_SIZE = 12 + 7 * 4 + 256 * 4
        private const val LICENSE_REFUSED = -1
        private const val ERROR_ARGUMENT = -1
        private const val ERROR_FORMAT = -2
        private const val ERROR_PROFILE = -3

        private const val SCENE_PEOPLE = 1
        private const val SCENE_LANDSCAPE = 51
        private const val SCENE_WINTER = 52
        private const val SCENE_NIGHT = 53
        private const val SCENE_FOOD = 58
        private const val SCENE_AUTO = 60
        private const val SCENE_UNDERWATER = 91
        private const val SCENE_BLACK_AND_WHITE = 100

        /** The engine's general correction, which every scene preset starts from. */
        private const val AUTO_PRESET = """
            core_bEnabled=true
            core_iStrength=100
            core_bContrast=true
            core_iContrast=25
            core_bVibrancy=true
            core_iVibrancy=25
            core_bDCF=true
            core_fDCF=0.5
            core_bSharpen=true
            core_fSharpenScale=0.6
            v3_bDynamic=true
            v3_iDynamic=50
            v3_iDynamicWB=30
        """

        /** Built-in scene presets by scene id, laid over AUTO_PRESET. */
        private val SCENE_PRESETS = mapOf(
            SCENE_AUTO to "",
            SCENE_PEOPLE to "core_eBias=5\ncore_fBiasScale=0.4\nfb_bEnabled=true\nfb_bSmooth=true\nfb_iSmoothLevel=40\nfb_bDeFlash=true\nfb_iDeFlash=30",
            2 to "core_iContrast=10\nfb_bEnabled=true\nfb_bSmooth=true\nfb_iSmoothLevel=60\nfb_bSkinToning=true\nfb_iSkinToning=20",
            8 to "core_iStrength=60\ncore_bUseFAE=true",
            9 to "core_iStrength=130\nnr_bEnabled=true\ncore_bUseFAE=true",
            SCENE_LANDSCAPE to "core_bLocalContrast=true\ncore_iLocalContrast=40\nv3_iColorVibrancy=30\n" +
                "v3_lutInputSkyGUID=9b898c586addc5d7f27a03b2790523f4\nv3_lutInputSkyStrength=60\n" +
                "v3_lutInputFoliageGreenGUID=e863568d6464d5c6e6f9bf98394d3295\nv3_lutInputFoliageGreenStrength=60",
            SCENE_WINTER to "core_iStrength=60\ncore_fDCF=0.8",
            SCENE_NIGHT to "core_iStrength=150\nnr_bEnabled=true\ncore_bSharpen=false",
            57 to "core_bLocalContrast=true\ncore_iLocalContrast=30\ncore_fSharpenScale=1.2",
            SCENE_FOOD to "core_iVibrancy=50\nv3_iColorVibrancy=30\nv3_iFinishTemp=10",
            59 to "v3_iColorVibrancy=50\ncore_bLocalContrast=true\ncore_iLocalContrast=20",
            SCENE_UNDERWATER to "core_fDCF=1.0\nv3_iDynamicWB=100\ncore_bLocalContrast=true\ncore_iLocalContrast=40",
            SCENE_BLACK_AND_WHITE to "core_bVibrancy=false\ncore_iContrast=50\ncore_bLocalContrast=true\ncore_iLocalContrast=50",
        )

        private fun luma(r: Float, g: Float, b: Float) = (0.299f * r + 0.587f * g + 0.114f * b).coerceIn(0f, 1f)

        private fun isSkin(r: Float, g: Float, b: Float) =
            r > 0.35f && g > 0.16f && b > 0.08f && r > g && r > b && r - min(g, b) > 0.06f && abs(r - g) > 0.06f

        private fun to8(v: Float): Byte = (v.coerceIn(0f, 1f) * 255f).roundToInt().toByte()

        private fun saturate(px: FloatArray, k: Float) {
            val l = luma(px[0], px[1], px[2])
            for (c in 0..2) px[c] = l + (px[c] - l) * k
        }

        /** Saturation raised most where the colour is dull. */
        private fun vibrance(px: FloatArray, amount: Float) {
            val sat = max(px[0], max(px[1], px[2])) - min(px[0], min(px[1], px[2]))
            saturate(px, 1f + amount * (1f - sat.coerceIn(0f, 1f)))
        }

        private fun boxBlur(rgb: FloatArray, width: Int, height: Int): FloatArray {
            val out = FloatArray(rgb.size)
            for (y in 0 until height) for (x in 0 until width) for (c in 0..2) {
                var sum = 0f
                var n = 0
                for (dy in -1..1) for (dx in -1..1) {
                    val yy = y + dy; val xx = x + dx
                    if (yy in 0 until height && xx in 0 until width) { sum += rgb[(yy * width + xx) * 3 + c]; n++ }
                }
                out[(y * width + x) * 3 + c] = sum / n
            }
            return out
        }
    }
}
