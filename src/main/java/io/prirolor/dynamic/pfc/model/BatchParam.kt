/*
 * Keeps the editing state for a batch of photos as plain slider values and mirrors it into a
 * PFCParam object that the PFC SDK consumes. Data comes in through setup or readFromPfcParam.
 * These reset the fields, copy the SDK object, derive slider values with readParams and then
 * normalize the SDK object with writeParams. Every later setter changes one field and calls
 * writeParams again, so the SDK object is rebuilt from all the fields each time. autoPreset and
 * retouchPreset are snapshots taken in setup, and applyAuto and applyRetouchPreset reload them.
 * The getActive methods inspect the fields to report which tune sections and parameter groups
 * differ from their neutral values.
 */
package io.prirolor.dynamic.pfc.model

import io.prirolor.dynamic.ktx.isExists
import io.prirolor.dynamic.model.TuneType
import io.prirolor.dynamic.pfc.params.AiScene
import io.prirolor.dynamic.pfc.params.BeautifyPreset
import io.prirolor.dynamic.pfc.params.LooksPreset
import io.prirolor.dynamic.pfc.params.Param
import io.prirolor.dynamic.pfc.params.ParamGroup
import kotlin.math.roundToInt
import photos.eyeq.pfcsdk.perfectlyclear.PFCParam

/**
 * Only the constructor properties take part in the generated equals, hashCode and copy. Since
 * copy() is shallow, a copy shares the same three PFCParam instances, while copyFrom and sync read
 * values into this instance's own PFCParam. Tool and beautify sliders are neutral at 0, and looks
 * and finish sliders are neutral at 50, which formatStrengthOut maps to 0 on the SDK side.
 */
data class BatchParam(
    // AUTO
    private var detectedSceneId: Int = 0,
    private var detectedScene: AiScene = AiScene.Original,
    private var selectedSceneId: Int = 0,
    private var selectedScene: AiScene = AiScene.Original,
    // PFC
    private val pfcParam: PFCParam = PFCParam(),
    private var retouchPreset: PFCParam = PFCParam(),
    private var autoPreset: PFCParam = PFCParam(),
    // Presets
    private var aiStrength: Int = 80,
    private var ai: Int = 0,
    private var aiColor: Int = 0,
    // Tools
    private var exposureAuto: Boolean = false,
    private var exposure: Int = 0,
    private var superContrast: Int = 0,
    private var lightDiffusion: Int = 0,
    private var depth: Int = 0,
    private var skinDepthBiasMode: Int = 0,
    private var skinDepthBias: Int = 0,
    private var colorRestore: Int = 0,
    private var fidelity: Int = 0,
    private var vibrancy: Int = 0,
    private var skyEnhance: Int = 0,
    private var skyEnhanceId: String = PRESET_NONE_ID,
    private var foliageEnhance: Int = 0,
    private var foliageEnhanceId: String = PRESET_NONE_ID,
    private var sharpening: Int = 0,
    private var noiseRemoval: Int = 0,
    // Beautify
    private var beautifyPreset: BeautifyPreset = BeautifyPreset.None,
    private var eyeEnlarge: Int = 0,
    private var eyeEnhance: Int = 0,
    private var darkCircles: Int = 0,
    private var catchLights: Int = 0,
    private var perfectlySmooth: Int = 0,
    private var blemishRemoval: Int = 0,
    private var shineRemoval: Int = 0,
    private var skinToning: Int = 0,
    private var blush: Int = 0,
    private var teethWhitening: Int = 0,
    private var lipSharpening: Int = 0,
    private var faceContouring: Int = 0,
    // Looks
    private var looksPreset: LooksPreset = LooksPreset.None,
    private var looksStrength: Int = 50,
    private var looksSaturation: Int = 50,
    private var looksContrast: Int = 50,
    // Finish
    private var colorTemp: Int = 50,
    private var tint: Int = 50,
    private var finishExposure: Int = 50,
    private var contrast: Int = 50,
    private var highlights: Int = 50,
    private var shadows: Int = 50,
    private var whitePoint: Int = 0,
    private var blackPoint: Int = 0,
    private var whites: Int = 50,
    private var blacks: Int = 50,
    private var finishVibrancy: Int = 50,
    private var saturation: Int = 50,
) {

    // MARK: - Properties and Constants

    private val tuneTypes: MutableList<TuneType> = mutableListOf()

    // Scratch list reused by hasTools, hasBeautify and hasFinishing. Each of them clears it before
    // filling it, so its contents only mean something during one of those calls.
    private val params: MutableList<Int> = mutableListOf()

    // Backing list returned by getActiveGroups. Each call clears and refills the same instance, so
    // a list a caller keeps changes on the next call. tuneTypes behaves the same way for
    // getActiveTunes.
    private val paramsGroup: MutableList<ParamGroup> = mutableListOf()

    // MARK: - Setup

    fun setup(scene: AiScene, pfcParam: PFCParam) {
        // Detected and selected scene start out equal; applyAuto later restores the selection from
        // the detected fields.
        detectedSceneId = scene.id
        selectedSceneId = scene.id
        this.detectedScene = scene
        this.selectedScene = scene
        // Must run before the two snapshots. It loads the incoming values and normalizes
        // this.pfcParam through writeParams, so autoPreset and retouchPreset capture the
        // normalized state, which getActiveAuto compares against.
        readFromPfcParam(pfcParam)
        // Each snapshot is reset and then filled from this.pfcParam, not from the argument.
        autoPreset.reset()
        retouchPreset.reset()
        autoPreset.read(this.pfcParam)
        retouchPreset.read(this.pfcParam)
        // hasBeautify checks the sliders just read. Any positive beautify value sets the preset to
        // AiRetouch; otherwise beautifyPreset keeps its previous value.
        if (hasBeautify()) beautifyPreset = BeautifyPreset.AiRetouch
    }

    fun getSelectedScene(): AiScene {
        return selectedScene
    }

    // Returns aiStrength, which defaults to 80, is set to 100 by applyAuto and to 0 by fullReset.
    // writeParams never reads it, so it does not reach the PFCParam here.
    fun getUberStrength(): Int {
        return aiStrength
    }

    // Returns the ai slider, not aiStrength; getUberStrength is the accessor for aiStrength.
    fun getAiStrength(): Int {
        return ai
    }

    fun getAiColorStrength(): Int {
        return aiColor
    }

    // Id of the selected scene; setScene and sync keep it in step with selectedScene.
    fun getSceneId(): Int {
        return selectedSceneId
    }

    fun getDetectedScene(): AiScene {
        return detectedScene
    }

    fun getDetectedId(): Int {
        return detectedSceneId
    }

    fun getBeautifyPreset(): BeautifyPreset {
        return beautifyPreset
    }

    // MARK: - Manual Setters

    fun setScene(scene: AiScene) {
        // Only the selection changes; the sliders and pfcParam stay as they are. getActiveTunes
        // reports AUTO whenever the selection is not AiScene.Original.
        this.selectedScene = scene
        selectedSceneId = scene.id
    }

    // Stored only; nothing in this class feeds it into the PFCParam.
    fun setAiStrength(strength: Int) {
        aiStrength = strength
    }

    // Restores the detected scene and the snapshot taken in setup. readFromPfcParam(autoPreset)
    // resets the fields again, replaces this.pfcParam with the snapshot and derives every slider
    // anew.
    fun applyAuto() {
        // Reset all
        resetParams()

        selectedSceneId = detectedSceneId
        selectedScene = detectedScene
        // Forced to full strength, unlike the constructor default of 80.
        aiStrength = 100
        beautifyPreset = BeautifyPreset.AiRetouch
        readFromPfcParam(autoPreset)
    }

    // Sets one slider, then rewrites the whole PFCParam from every field, so the SDK object
    // matches all the fields afterwards. A Param without its own branch falls into else and only
    // triggers the rewrite.
    fun updateValue(param: Param, strength: Int) {
        when (param) {
            // AUTO
            Param.Ai -> ai = strength
            Param.AiColor -> aiColor = strength
            // TOOLS
            Param.Exposure -> {
                // Moving the exposure slider turns automatic strength selection off, so the
                // core_iStrength derived from the slider is the one written.
                exposureAuto = false
                exposure = strength
            }

            Param.SuperContrast -> superContrast = strength
            Param.LightDiffusion -> lightDiffusion = strength
            Param.Depth -> depth = strength
            Param.SkinDepthBias -> {
                // A positive bias needs a non-zero mode. If none is set, mode 5 is chosen; a mode
                // already read from the SDK is kept. Zero or a negative value clears the mode, and
                // readParams then reads the bias back as 0.
                if (strength > 0) {
                    if (skinDepthBiasMode == 0) skinDepthBiasMode = 5
                } else {
                    skinDepthBiasMode = 0
                }
                skinDepthBias = strength
            }

            Param.WhitePoint -> whitePoint = strength
            Param.BlackPoint -> blackPoint = strength
            Param.ColorContrast -> colorRestore = strength
            Param.Fidelity -> fidelity = strength
            Param.Vibrancy -> vibrancy = strength
            Param.SkyEnhance -> {
                // Raising sky assigns SKY_ENHANCE_ID only when no preset id is set, so an id read
                // from the SDK is kept. Lowering it to 0 or below clears the id only when it is
                // SKY_ENHANCE_ID; any other id stays in place with strength 0.
                if (strength > 0) {
                    if (skyEnhanceId == PRESET_NONE_ID) skyEnhanceId = SKY_ENHANCE_ID
                } else if (skyEnhanceId == SKY_ENHANCE_ID) {
                    skyEnhanceId = PRESET_NONE_ID
                }
                skyEnhance = strength
            }

            Param.FoliageEnhance -> {
                // Same id handling as SkyEnhance, using FOLIAGE_ENHANCE_ID.
                if (strength > 0) {
                    if (foliageEnhanceId == PRESET_NONE_ID) foliageEnhanceId = FOLIAGE_ENHANCE_ID
                } else if (foliageEnhanceId == FOLIAGE_ENHANCE_ID) {
                    foliageEnhanceId = PRESET_NONE_ID
                }
                foliageEnhance = strength
            }

            Param.Sharpening -> sharpening = strength
            Param.NoiseRemoval -> noiseRemoval = strength
            // BEAUTIFY
            Param.EyeEnlarge -> eyeEnlarge = strength
            Param.EyeEnhance -> eyeEnhance = strength
            Param.DarkCircles -> darkCircles = strength
            Param.CatchLights -> catchLights = strength
            Param.PerfectlySmooth -> perfectlySmooth = strength
            Param.BlemishRemoval -> blemishRemoval = strength
            Param.ShineRemoval -> shineRemoval = strength
            Param.SkinToning -> skinToning = strength
            Param.Blush -> blush = strength
            Param.TeethWhitening -> teethWhitening = strength
            Param.LipSharpening -> lipSharpening = strength
            Param.FaceContouring -> faceContouring = strength
            // LOOKS
            Param.LooksStrength -> looksStrength = strength
            Param.LooksSaturation -> looksSaturation = strength
            Param.LooksContrast -> looksContrast = strength
            // FINISH
            Param.ColorTemp -> colorTemp = strength
            Param.Tint -> tint = strength
            Param.FinishingExposure -> finishExposure = strength
            Param.Contrast -> contrast = strength
            Param.Highlights -> highlights = strength
            Param.Shadows -> shadows = strength
            Param.Whites -> whites = strength
            Param.Blacks -> blacks = strength
            Param.FinishVibrancy -> finishVibrancy = strength
            Param.Saturation -> saturation = strength
            else -> {}
        }
        // Written into this instance's own pfcParam; writeToPfcParam is the path for filling a
        // caller's object.
        writeParams(pfcParam)
    }

    fun getValue(param: Param?): Int {
        // A null param reads as 0, the neutral value of tool and beautify sliders but not of
        // finish sliders, which are neutral at 50.
        if (param == null) return 0
        // The when is an expression over Param, so a new Param value needs a branch here, while
        // updateValue would pass it through its else without storing anything.
        return when (param) {
            // AUTO
            Param.Ai -> ai
            Param.AiColor -> aiColor
            // TOOLS
            Param.Exposure -> exposure
            Param.SuperContrast -> superContrast
            Param.LightDiffusion -> lightDiffusion
            Param.Depth -> depth
            Param.SkinDepthBias -> skinDepthBias
            Param.WhitePoint -> whitePoint
            Param.BlackPoint -> blackPoint
            Param.ColorContrast -> colorRestore
            Param.Fidelity -> fidelity
            Param.Vibrancy -> vibrancy
            Param.SkyEnhance -> skyEnhance
            Param.FoliageEnhance -> foliageEnhance
            Param.Sharpening -> sharpening
            Param.NoiseRemoval -> noiseRemoval
            // BEAUTIFY
            Param.EyeEnlarge -> eyeEnlarge
            Param.EyeEnhance -> eyeEnhance
            Param.DarkCircles -> darkCircles
            Param.CatchLights -> catchLights
            Param.PerfectlySmooth -> perfectlySmooth
            Param.BlemishRemoval -> blemishRemoval
            Param.ShineRemoval -> shineRemoval
            Param.SkinToning -> skinToning
            Param.Blush -> blush
            Param.TeethWhitening -> teethWhitening
            Param.LipSharpening -> lipSharpening
            Param.FaceContouring -> faceContouring
            // LOOKS
            Param.LooksStrength -> looksStrength
            Param.LooksSaturation -> looksSaturation
            Param.LooksContrast -> looksContrast
            // FINISH
            Param.ColorTemp -> colorTemp
            Param.Tint -> tint
            Param.FinishingExposure -> finishExposure
            Param.Contrast -> contrast
            Param.Highlights -> highlights
            Param.Shadows -> shadows
            Param.Whites -> whites
            Param.Blacks -> blacks
            Param.FinishVibrancy -> finishVibrancy
            Param.Saturation -> saturation
        }
    }

    fun setBeautifyPreset(preset: BeautifyPreset) {
        // Only records the preset. applyRetouchPreset loads the beautify sliders separately, and
        // getActiveTunes hides BEAUTIFY while this is None.
        beautifyPreset = preset
    }

    fun applyRetouchPreset() {
        // Reloads the beautify sliders and the fb_ fields of pfcParam from the snapshot taken in
        // setup. Every other slider and beautifyPreset stay unchanged.
        readBeautifyParam(retouchPreset)
    }

    // Returns every slider to neutral and resets the PFCParam without calling writeParams, so
    // pfcParam stays in its reset state until the next setter rewrites it from the neutral fields.
    // The scenes, aiStrength, beautifyPreset and the snapshots are kept.
    fun applyOriginal() {
        // Reset all
        resetParams()
        pfcParam.reset()
    }

    // MARK: - Copy / Sync

    // Copies the selected scene and all params
    fun sync(param: BatchParam) {
        // Neither this nor copyFrom copies the detected scene or the two snapshots.
        selectedSceneId = param.selectedSceneId
        selectedScene = param.selectedScene
        copyFrom(param)
    }

    // Copies the SDK object and every slider field, but not the scenes, the snapshots or the
    // scratch lists. writeParams is not called, so pfcParam matches the copied fields only as far
    // as the source kept them in step through its own setters.
    fun copyFrom(appParams: BatchParam) {
        // PFCParam
        pfcParam.read(appParams.pfcParam)
        // Presets
        aiStrength = appParams.aiStrength
        ai = appParams.ai
        aiColor = appParams.aiColor
        // Tools
        exposureAuto = appParams.exposureAuto
        exposure = appParams.exposure
        superContrast = appParams.superContrast
        lightDiffusion = appParams.lightDiffusion
        depth = appParams.depth
        skinDepthBiasMode = appParams.skinDepthBiasMode
        skinDepthBias = appParams.skinDepthBias
        colorRestore = appParams.colorRestore
        fidelity = appParams.fidelity
        vibrancy = appParams.vibrancy
        skyEnhance = appParams.skyEnhance
        skyEnhanceId = appParams.skyEnhanceId
        foliageEnhance = appParams.foliageEnhance
        foliageEnhanceId = appParams.foliageEnhanceId
        sharpening = appParams.sharpening
        noiseRemoval = appParams.noiseRemoval
        // Beautify
        beautifyPreset = appParams.beautifyPreset
        eyeEnlarge = appParams.eyeEnlarge
        eyeEnhance = appParams.eyeEnhance
        darkCircles = appParams.darkCircles
        catchLights = appParams.catchLights
        perfectlySmooth = appParams.perfectlySmooth
        blemishRemoval = appParams.blemishRemoval
        shineRemoval = appParams.shineRemoval
        skinToning = appParams.skinToning
        blush = appParams.blush
        teethWhitening = appParams.teethWhitening
        lipSharpening = appParams.lipSharpening
        faceContouring = appParams.faceContouring
        // Looks
        looksPreset = appParams.looksPreset
        looksStrength = appParams.looksStrength
        looksSaturation = appParams.looksSaturation
        looksContrast = appParams.looksContrast
        // Finish
        colorTemp = appParams.colorTemp
        tint = appParams.tint
        finishExposure = appParams.finishExposure
        contrast = appParams.contrast
        highlights = appParams.highlights
        shadows = appParams.shadows
        whitePoint = appParams.whitePoint
        blackPoint = appParams.blackPoint
        whites = appParams.whites
        blacks = appParams.blacks
        finishVibrancy = appParams.finishVibrancy
        saturation = appParams.saturation
    }

    fun setLooksPreset(preset: LooksPreset) {
        looksPreset = preset
        // Choosing None puts all three looks sliders back to 50. Choosing a real preset while
        // strength is 0 lifts it to 50, because writeParams turns strength 0 into output strength
        // 0. Example: strength 0, pick a preset, strength becomes 50 and v3_lutOutputStrength is
        // written as 100.
        if (preset == LooksPreset.None) {
            looksStrength = 50
            looksSaturation = 50
            looksContrast = 50
        } else if (looksStrength == 0) {
            looksStrength = 50
        }
        writeParams(pfcParam)
    }

    fun getLooksPreset(): LooksPreset {
        return looksPreset
    }

    fun writeToPfcParam(pfcParam: PFCParam) {
        // The target first receives everything in this.pfcParam, including SDK settings that have
        // no slider, then writeParams overlays the slider values; this.pfcParam itself is not
        // changed.
        pfcParam.read(this.pfcParam)
        writeParams(pfcParam)
    }

    fun readFromPfcParam(pfcParam: PFCParam) {
        // Resets the sliders and the internal object, copies the argument in, then derives the
        // sliders from the argument.
        resetParams()

        this.pfcParam.reset()
        this.pfcParam.read(pfcParam)
        readParams(pfcParam)
        // Writing back overwrites the copied fields with the values derived above.
        writeParams(this.pfcParam)
    }

    // A level counts only when its enable flag is set; otherwise the slider becomes 0.
    // copyBeautify then copies the raw flags and levels, so pfcParam can keep a level whose flag
    // is off while the matching slider reads 0. No non-beautify field changes.
    fun readBeautifyParam(pfcParam: PFCParam) {
        resetBeautifyParams()
        eyeEnlarge = if (pfcParam.fb_bEnlarge) pfcParam.fb_iEnlargeLevel else 0
        eyeEnhance = if (pfcParam.fb_bEnhance) pfcParam.fb_iEnhanceLevel else 0
        darkCircles = if (pfcParam.fb_bEyeCirc) pfcParam.fb_iEyeCirc else 0
        catchLights = if (pfcParam.fb_bCatchLight) pfcParam.fb_iCatchLight else 0
        perfectlySmooth = if (pfcParam.fb_bSmooth) pfcParam.fb_iSmoothLevel else 0
        blemishRemoval = if (pfcParam.fb_bBlemish) pfcParam.fb_iBlemish else 0
        shineRemoval = if (pfcParam.fb_bDeFlash) pfcParam.fb_iDeFlash else 0
        skinToning = if (pfcParam.fb_bSkinToning) pfcParam.fb_iSkinToning else 0
        blush = if (pfcParam.fb_bBlush) pfcParam.fb_iBlush else 0
        teethWhitening = if (pfcParam.fb_bTeeth) pfcParam.fb_iTeethLevel else 0
        lipSharpening = if (pfcParam.fb_bLipSharpen) pfcParam.fb_iLipSharpen else 0
        faceContouring = if (pfcParam.fb_bSlim) pfcParam.fb_iSlim else 0
        copyBeautify(pfcParam)
    }

    // Copies the twelve beautify flag and level pairs that writeParams also writes into
    // this.pfcParam; fb_bEnabled is not touched.
    private fun copyBeautify(pfcParam: PFCParam) {
        // Beautify
        this.pfcParam.fb_bEnlarge = pfcParam.fb_bEnlarge
        this.pfcParam.fb_iEnlargeLevel = pfcParam.fb_iEnlargeLevel
        this.pfcParam.fb_bEnhance = pfcParam.fb_bEnhance
        this.pfcParam.fb_iEnhanceLevel = pfcParam.fb_iEnhanceLevel
        this.pfcParam.fb_bEyeCirc = pfcParam.fb_bEyeCirc
        this.pfcParam.fb_iEyeCirc = pfcParam.fb_iEyeCirc
        this.pfcParam.fb_bCatchLight = pfcParam.fb_bCatchLight
        this.pfcParam.fb_iCatchLight = pfcParam.fb_iCatchLight
        this.pfcParam.fb_bSmooth = pfcParam.fb_bSmooth
        this.pfcParam.fb_iSmoothLevel = pfcParam.fb_iSmoothLevel
        this.pfcParam.fb_bBlemish = pfcParam.fb_bBlemish
        this.pfcParam.fb_iBlemish = pfcParam.fb_iBlemish
        this.pfcParam.fb_bDeFlash = pfcParam.fb_bDeFlash
        this.pfcParam.fb_iDeFlash = pfcParam.fb_iDeFlash
        this.pfcParam.fb_bSkinToning = pfcParam.fb_bSkinToning
        this.pfcParam.fb_iSkinToning = pfcParam.fb_iSkinToning
        this.pfcParam.fb_bBlush = pfcParam.fb_bBlush
        this.pfcParam.fb_iBlush = pfcParam.fb_iBlush
        this.pfcParam.fb_bTeeth = pfcParam.fb_bTeeth
        this.pfcParam.fb_iTeethLevel = pfcParam.fb_iTeethLevel
        this.pfcParam.fb_bLipSharpen = pfcParam.fb_bLipSharpen
        this.pfcParam.fb_iLipSharpen = pfcParam.fb_iLipSharpen
        this.pfcParam.fb_bSlim = pfcParam.fb_bSlim
        this.pfcParam.fb_iSlim = pfcParam.fb_iSlim
    }

    // MARK: - Read / Write from PFCParam

    private fun readParams(pfcParam: PFCParam) {
        // ai and aiColor both depend on v3_bDynamic. writeParams sets that flag when either is
        // positive, so ai 0 with aiColor 40 reads back as 0 and 40.
        ai = if (pfcParam.v3_bDynamic) pfcParam.v3_iDynamic else 0
        aiColor = if (pfcParam.v3_bDynamic) pfcParam.v3_iDynamicWB else 0

        exposureAuto = pfcParam.core_bUseAutomaticStrengthSelection
        // The SDK strength is divided by 1.5 and rounded, and writeParams multiplies it back.
        // Example: core_iStrength 60 reads as 40, and 40 writes back as 60.
        exposure = (pfcParam.core_iStrength / 1.5f).roundToInt()
        superContrast = if (pfcParam.core_bLocalContrast) pfcParam.core_iLocalContrast else 0
        // Float fraction to percent, truncated: 0.5 becomes 50 and is written back as 0.5.
        lightDiffusion =
            if (pfcParam.core_bLightDiffusion) (pfcParam.core_fLightDiffusion * 100).toInt() else 0
        depth = if (pfcParam.core_bContrast) pfcParam.core_iContrast else 0
        // The mode is taken as it is. The bias percent is read only when the mode is non-zero,
        // which matches the updateValue rule that a positive bias always has a mode.
        skinDepthBiasMode = pfcParam.core_eBias
        skinDepthBias =
            if (pfcParam.core_eBias != 0) (pfcParam.core_fBiasScale * 100).toInt() else 0
        // No SDK field is read for these offsets; they only add into v3_iFinishWhites and
        // v3_iFinishBlacks when writing. So every read returns them to 0, and whites and blacks to
        // 50.
        whitePoint = 0
        blackPoint = 0
        colorRestore = if (pfcParam.core_bVibrancy) pfcParam.core_iVibrancy else 0
        fidelity = if (pfcParam.core_bDCF) (pfcParam.core_fDCF * 100).toInt() else 0
        vibrancy = pfcParam.v3_iColorVibrancy
        skyEnhance = pfcParam.v3_lutInputSkyStrength
        skyEnhanceId = pfcParam.v3_lutInputSkyGUID
        foliageEnhance = pfcParam.v3_lutInputFoliageGreenStrength
        foliageEnhanceId = pfcParam.v3_lutInputFoliageGreenGUID
        // Sharpen scale runs from 0 to 3 for sliders 0 to 100: scale 1.5 gives 1.5 / 3 * 100 = 50,
        // truncated toward zero.
        sharpening = if (pfcParam.core_bSharpen) (pfcParam.core_fSharpenScale / 3 * 100).toInt() else 0
        // Noise removal has no level here. Any enabled state reads as 100, and any slider above 0
        // writes it as enabled.
        noiseRemoval = if (pfcParam.nr_bEnabled) 100 else 0
        eyeEnlarge = if (pfcParam.fb_bEnlarge) pfcParam.fb_iEnlargeLevel else 0
        eyeEnhance = if (pfcParam.fb_bEnhance) pfcParam.fb_iEnhanceLevel else 0
        darkCircles = if (pfcParam.fb_bEyeCirc) pfcParam.fb_iEyeCirc else 0
        catchLights = if (pfcParam.fb_bCatchLight) pfcParam.fb_iCatchLight else 0
        perfectlySmooth = if (pfcParam.fb_bSmooth) pfcParam.fb_iSmoothLevel else 0
        blemishRemoval = if (pfcParam.fb_bBlemish) pfcParam.fb_iBlemish else 0
        shineRemoval = if (pfcParam.fb_bDeFlash) pfcParam.fb_iDeFlash else 0
        skinToning = if (pfcParam.fb_bSkinToning) pfcParam.fb_iSkinToning else 0
        blush = if (pfcParam.fb_bBlush) pfcParam.fb_iBlush else 0
        teethWhitening = if (pfcParam.fb_bTeeth) pfcParam.fb_iTeethLevel else 0
        lipSharpening = if (pfcParam.fb_bLipSharpen) pfcParam.fb_iLipSharpen else 0
        faceContouring = if (pfcParam.fb_bSlim) pfcParam.fb_iSlim else 0
        // An unknown output GUID gives LooksPreset.None. The strength checks below compare against
        // None's guid, so such a GUID still has its strength, saturation and contrast read, and
        // writeParams then writes None's guid in its place.
        looksPreset = LooksPreset.values().firstOrNull { it.guid == pfcParam.v3_lutOutputGUID } ?: LooksPreset.None
        looksStrength =
            if (pfcParam.v3_lutOutputGUID != LooksPreset.None.guid) pfcParam.v3_lutOutputStrength / 2 else 50
        looksSaturation =
            if (pfcParam.v3_lutOutputGUID != LooksPreset.None.guid) formatStrengthIn(pfcParam.v3_iOutLUTsaturation) else 50
        looksContrast =
            if (pfcParam.v3_lutOutputGUID != LooksPreset.None.guid) formatStrengthIn(pfcParam.v3_iOutLUTcontrast) else 50
        // Finish values are signed on the SDK side; formatStrengthIn maps them onto the 0 to 100
        // slider with 50 as neutral.
        colorTemp = formatStrengthIn(pfcParam.v3_iFinishTemp)
        tint = formatStrengthIn(pfcParam.v3_iFinishTint)
        finishExposure = formatStrengthIn(pfcParam.v3_iFinishExposure)
        contrast = formatStrengthIn(pfcParam.v3_iFinishContrast)
        highlights = formatStrengthIn(pfcParam.v3_iFinishHighlights)
        shadows = formatStrengthIn(pfcParam.v3_iFinishShadows)
        whites = 50
        blacks = 50
        finishVibrancy = formatStrengthIn(pfcParam.v3_iFinishVibrancy)
        saturation = formatStrengthIn(pfcParam.v3_iFinishSaturation)
    }

    private fun writeParams(pfcParam: PFCParam) {
        // Each enable flag is derived from its value, so a slider at 0 or below disables its
        // feature even though its level is still written.
        pfcParam.v3_bDynamic = ai > 0 || aiColor > 0
        pfcParam.v3_iDynamic = ai
        pfcParam.v3_iDynamicWB = aiColor
        pfcParam.core_bUseAutomaticStrengthSelection = exposureAuto
        // Rounded to the nearest integer: slider 33 gives 49.5, which rounds to 50, and 50 reads
        // back as 33.
        pfcParam.core_iStrength = (exposure * 1.5f).roundToInt()
        pfcParam.core_bLocalContrast = superContrast > 0
        pfcParam.core_iLocalContrast = superContrast
        pfcParam.core_bLightDiffusion = lightDiffusion > 0
        pfcParam.core_fLightDiffusion = lightDiffusion / 100.0f
        pfcParam.core_bContrast = depth > 0
        pfcParam.core_iContrast = depth
        pfcParam.core_eBias = skinDepthBiasMode
        // The bias scale is a fraction: slider 30 becomes 0.3.
        pfcParam.core_fBiasScale = skinDepthBias / 100.0f
        pfcParam.core_bVibrancy = colorRestore > 0
        pfcParam.core_iVibrancy = colorRestore
        pfcParam.core_bDCF = fidelity > 0
        pfcParam.core_fDCF = fidelity / 100.0f
        pfcParam.v3_iColorVibrancy = vibrancy
        pfcParam.v3_lutInputSkyStrength = skyEnhance
        pfcParam.v3_lutInputSkyGUID = skyEnhanceId
        pfcParam.v3_lutInputFoliageGreenStrength = foliageEnhance
        pfcParam.v3_lutInputFoliageGreenGUID = foliageEnhanceId
        pfcParam.core_bSharpen = sharpening > 0
        // Inverse of the read: slider 50 gives 3 * 0.5 = 1.5.
        pfcParam.core_fSharpenScale = 3 * (sharpening / 100.0f)
        pfcParam.nr_bEnabled = noiseRemoval > 0
        pfcParam.fb_bEnlarge = eyeEnlarge > 0
        pfcParam.fb_iEnlargeLevel = eyeEnlarge
        pfcParam.fb_bEnhance = eyeEnhance > 0
        pfcParam.fb_iEnhanceLevel = eyeEnhance
        pfcParam.fb_bEyeCirc = darkCircles > 0
        pfcParam.fb_iEyeCirc = darkCircles
        pfcParam.fb_bCatchLight = catchLights > 0
        pfcParam.fb_iCatchLight = catchLights
        pfcParam.fb_bSmooth = perfectlySmooth > 0
        pfcParam.fb_iSmoothLevel = perfectlySmooth
        pfcParam.fb_bBlemish = blemishRemoval > 0
        pfcParam.fb_iBlemish = blemishRemoval
        pfcParam.fb_bDeFlash = shineRemoval > 0
        pfcParam.fb_iDeFlash = shineRemoval
        pfcParam.fb_bSkinToning = skinToning > 0
        pfcParam.fb_iSkinToning = skinToning
        pfcParam.fb_bBlush = blush > 0
        pfcParam.fb_iBlush = blush
        pfcParam.fb_bTeeth = teethWhitening > 0
        pfcParam.fb_iTeethLevel = teethWhitening
        pfcParam.fb_bLipSharpen = lipSharpening > 0
        pfcParam.fb_iLipSharpen = lipSharpening
        pfcParam.fb_bSlim = faceContouring > 0
        pfcParam.fb_iSlim = faceContouring

        pfcParam.v3_lutOutputGUID = looksPreset.guid
        // Strength is doubled for the SDK, so slider 50 becomes 100; 0 or below writes 0.
        pfcParam.v3_lutOutputStrength = if (looksStrength > 0) looksStrength * 2 else 0
        pfcParam.v3_iOutLUTsaturation = formatStrengthOut(looksSaturation)
        pfcParam.v3_iOutLUTcontrast = formatStrengthOut(looksContrast)
        // Both engine sections are switched on with every write, whatever the sliders hold.
        pfcParam.fb_bEnabled = true
        pfcParam.core_bEnabled = true

        // formatStrengthOut turns the 50-neutral slider into a signed value: 50 becomes 0, 0
        // becomes -100 and 100 becomes 100.
        pfcParam.v3_iFinishTemp = formatStrengthOut(colorTemp)
        pfcParam.v3_iFinishTint = formatStrengthOut(tint)
        pfcParam.v3_iFinishExposure = formatStrengthOut(finishExposure)
        pfcParam.v3_iFinishContrast = formatStrengthOut(contrast)
        pfcParam.v3_iFinishHighlights = formatStrengthOut(highlights)
        pfcParam.v3_iFinishShadows = formatStrengthOut(shadows)
        // The point offsets combine into the same SDK fields: whites 50 with whitePoint 20 writes
        // -20, and blacks 50 with blackPoint 20 writes 20.
        pfcParam.v3_iFinishWhites = formatStrengthOut(whites) + -whitePoint
        pfcParam.v3_iFinishBlacks = formatStrengthOut(blacks) + blackPoint
        pfcParam.v3_iFinishVibrancy = formatStrengthOut(finishVibrancy)
        pfcParam.v3_iFinishSaturation = formatStrengthOut(saturation)
    }

    // Sets every slider group to neutral. Scenes, aiStrength, beautifyPreset, the snapshots and
    // pfcParam are left alone, so callers reset or rewrite pfcParam themselves.
    private fun resetParams() {
        resetSceneParams()
        resetBeautifyParams()
        resetLooksParams()
        resetFinishParams()
    }

    private fun resetSceneParams() {
        ai = 0
        aiColor = 0
        exposure = 0
        exposureAuto = false
        superContrast = 0
        lightDiffusion = 0
        depth = 0
        skinDepthBiasMode = 0
        skinDepthBias = 0
        colorRestore = 0
        fidelity = 0
        vibrancy = 0
        skyEnhance = 0
        // Preset ids go back to PRESET_NONE_ID, so the next positive SkyEnhance or FoliageEnhance
        // assigns the default id.
        skyEnhanceId = PRESET_NONE_ID
        foliageEnhance = 0
        foliageEnhanceId = PRESET_NONE_ID
        sharpening = 0
        noiseRemoval = 0
    }

    // Also called on its own by readBeautifyParam before it loads the beautify snapshot.
    private fun resetBeautifyParams() {
        eyeEnlarge = 0
        eyeEnhance = 0
        darkCircles = 0
        catchLights = 0
        perfectlySmooth = 0
        blemishRemoval = 0
        shineRemoval = 0
        skinToning = 0
        blush = 0
        teethWhitening = 0
        lipSharpening = 0
        faceContouring = 0
    }

    private fun resetLooksParams() {
        looksPreset = LooksPreset.None
        looksStrength = 50
        looksSaturation = 50
        looksContrast = 50
    }

    // whitePoint and blackPoint count as tools in hasTools and getActiveGroups, but they are reset
    // here with the finish group.
    private fun resetFinishParams() {
        colorTemp = 50
        tint = 50
        finishExposure = 50
        contrast = 50
        highlights = 50
        shadows = 50
        whites = 50
        blacks = 50
        finishVibrancy = 50
        saturation = 50
        whitePoint = 0
        blackPoint = 0
    }

    // MARK: - Active Params

    fun getActiveTunes(): List<TuneType> {
        // Sections are added in a fixed order: AUTO, TOOLS, BEAUTIFY, LOOKS, FINISH. BEAUTIFY
        // needs both a preset other than None and a positive beautify slider.
        tuneTypes.clear()

        if (selectedScene != AiScene.Original) {
            tuneTypes.add(TuneType.AUTO)
        }
        // hasTools also counts ai and aiColor, so AI sliders make TOOLS appear even when the scene
        // is Original.
        if (hasTools()) {
            tuneTypes.add(TuneType.TOOLS)
        }
        if (beautifyPreset != BeautifyPreset.None && hasBeautify()) {
            tuneTypes.add(TuneType.BEAUTIFY)
        }
        if (hasLooks()) {
            tuneTypes.add(TuneType.LOOKS)
        }
        if (hasFinishing()) {
            tuneTypes.add(TuneType.FINISH)
        }
        return tuneTypes
    }

    fun getActiveGroups(): List<ParamGroup> {
        paramsGroup.clear()
        // isExists decides for each slider. Groups are added in a fixed order, and the looks group
        // is always appended last for whatever preset is set, None included.
        if (isExists(ai) || isExists(aiColor)) {
            paramsGroup.add(ParamGroup.AI)
        }
        if (isExists(exposure) || isExists(superContrast) || isExists(lightDiffusion)
            || isExists(depth) || isExists(skinDepthBias) || isExists(whitePoint)
            || isExists(blackPoint)
        ) {
            paramsGroup.add(ParamGroup.Tone)
        }
        if (isExists(colorRestore) || isExists(fidelity) || isExists(vibrancy)
            || isExists(skyEnhance) || isExists(foliageEnhance)
        ) {
            paramsGroup.add(ParamGroup.Color)
        }
        if (isExists(sharpening) || isExists(noiseRemoval)) {
            paramsGroup.add(ParamGroup.Details)
        }
        if (isExists(eyeEnlarge) || isExists(eyeEnhance) || isExists(darkCircles)
            || isExists(catchLights)
        ) {
            paramsGroup.add(ParamGroup.Eye)
        }
        if (isExists(perfectlySmooth) || isExists(blemishRemoval) || isExists(shineRemoval)
            || isExists(skinToning) || isExists(blush)
        ) {
            paramsGroup.add(ParamGroup.Skin)
        }
        if (isExists(teethWhitening) || isExists(lipSharpening) || isExists(faceContouring)) {
            paramsGroup.add(ParamGroup.Face)
        }
        paramsGroup.add(looksPreset.group)
        return paramsGroup
    }

    fun getActiveAuto(): Boolean {
        // Compares the current object with the snapshot from setup through PFCParam's equals, so
        // the result depends on how PFCParam defines equality.
        return autoPreset != pfcParam
    }

    private fun hasTools(): Boolean {
        params.clear()
        params.add(ai)
        params.add(aiColor)
        params.add(exposure)
        params.add(superContrast)
        params.add(lightDiffusion)
        params.add(depth)
        params.add(skinDepthBias)
        params.add(whitePoint)
        params.add(blackPoint)
        params.add(colorRestore)
        params.add(fidelity)
        params.add(vibrancy)
        params.add(skyEnhance)
        params.add(foliageEnhance)
        params.add(sharpening)
        params.add(noiseRemoval)
        // Only positive values count, which matches writeParams turning off any feature at 0 or
        // below.
        return params.any { it > 0 }
    }

    private fun hasBeautify(): Boolean {
        params.clear()
        params.add(eyeEnlarge)
        params.add(eyeEnhance)
        params.add(darkCircles)
        params.add(catchLights)
        params.add(perfectlySmooth)
        params.add(blemishRemoval)
        params.add(shineRemoval)
        params.add(skinToning)
        params.add(blush)
        params.add(teethWhitening)
        params.add(lipSharpening)
        params.add(faceContouring)
        return params.any { it > 0 }
    }

    private fun hasLooks(): Boolean {
        return looksPreset != LooksPreset.None
    }

    private fun hasFinishing(): Boolean {
        params.clear()
        params.add(colorTemp)
        params.add(tint)
        params.add(finishExposure)
        params.add(contrast)
        params.add(highlights)
        params.add(shadows)
        params.add(whites)
        params.add(blacks)
        params.add(finishVibrancy)
        params.add(saturation)
        // Finish sliders are neutral at 50, so any other value, above or below, counts as a
        // change. whites and blacks are included even though readParams always sets them to 50.
        return params.any { it != 50 }
    }

    // MARK: - Formatters

    private fun formatStrengthIn(strength: Int): Int {
        // Integer division truncates toward zero: -100 gives 0, 0 gives 50, 100 gives 100, and -1
        // gives 49.
        return (strength + 100) / 2
    }

    private fun formatStrengthOut(strength: Int): Int {
        // Inverse of formatStrengthIn for even SDK values. An odd value such as 1 reads as 50 and
        // is written back as 0.
        return strength * 2 - 100
    }

    // Unlike applyOriginal, this also clears both scenes, the snapshots and beautifyPreset, and
    // drops aiStrength to 0 rather than the constructor default of 80. pfcParam is left in its
    // reset state, since writeParams is not called.
    fun fullReset() {
        detectedSceneId = 0
        detectedScene = AiScene.Original
        selectedSceneId = 0
        selectedScene = AiScene.Original
        pfcParam.reset()
        autoPreset.reset()
        retouchPreset.reset()
        aiStrength = 0
        beautifyPreset = BeautifyPreset.None
        resetParams()

    }

    // SKY_ENHANCE_ID and FOLIAGE_ENHANCE_ID are the ids updateValue assigns when the matching
    // slider is raised while no preset is set. PRESET_NONE_ID is the no-preset marker that the
    // resets assign and updateValue compares against.
    companion object {
        private const val SKY_ENHANCE_ID = "9b898c586addc5d7f27a03b2790523f4"
        private const val FOLIAGE_ENHANCE_ID = "e863568d6464d5c6e6f9bf98394d3295"
        private const val PRESET_NONE_ID = "00000000000000000000000000000000"
    }
}
