// Stand-in for PFCParam of the unserved photo-correction SDK (library perfectlyclearpro): the parameter set the engine reads.
package photos.eyeq.pfcsdk.perfectlyclear

/**
 * Engine parameters, one property per setting the app reads or writes. Defaults are neutral: every
 * effect off, every level 0 and every LUT guid the empty guid. Equality is by value.
 */
data class PFCParam(
    // Core
    var core_bEnabled: Boolean = false,
    var core_bUseAutomaticStrengthSelection: Boolean = false,
    var core_iStrength: Int = 0,
    var core_bContrast: Boolean = false,
    var core_eContrast: Int = 0,
    var core_iContrast: Int = 0,
    var core_eBias: Int = 0,
    var core_fBiasScale: Float = 0f,
    var core_bLightDiffusion: Boolean = false,
    var core_fLightDiffusion: Float = 0f,
    var core_bLocalContrast: Boolean = false,
    var core_iLocalContrast: Int = 0,
    var core_bUseFAE: Boolean = false,
    var core_iBlackEnhancement: Int = 0,
    var core_bVibrancy: Boolean = false,
    var core_iVibrancy: Int = 0,
    var core_bDCF: Boolean = false,
    var core_fDCF: Float = 0f,
    var core_bSharpen: Boolean = false,
    var core_fSharpenScale: Float = 0f,
    var core_bInfrared: Boolean = false,
    var core_fInfrared: Float = 0f,
    // Noise removal
    var nr_bEnabled: Boolean = false,
    var nr_iDetailOffset: Int = 0,
    var nr_iStrengthOffset: Int = 0,
    // Face beautification
    var fb_bEnabled: Boolean = false,
    var fb_bEnlarge: Boolean = false,
    var fb_iEnlargeLevel: Int = 0,
    var fb_bEnhance: Boolean = false,
    var fb_iEnhanceLevel: Int = 0,
    var fb_bEyeCirc: Boolean = false,
    var fb_iEyeCirc: Int = 0,
    var fb_bCatchLight: Boolean = false,
    var fb_iCatchLight: Int = 0,
    var fb_bSmooth: Boolean = false,
    var fb_iSmoothLevel: Int = 0,
    var fb_bBlemish: Boolean = false,
    var fb_iBlemish: Int = 0,
    var fb_bDeFlash: Boolean = false,
    var fb_iDeFlash: Int = 0,
    var fb_bSkinToning: Boolean = false,
    var fb_iSkinToning: Int = 0,
    var fb_bBlush: Boolean = false,
    var fb_iBlush: Int = 0,
    var fb_bTeeth: Boolean = false,
    var fb_iTeethLevel: Int = 0,
    var fb_bLipSharpen: Boolean = false,
    var fb_iLipSharpen: Int = 0,
    var fb_bSlim: Boolean = false,
    var fb_iSlim: Int = 0,
    // V3: AI dynamic, colour, LUTs and finishing
    var v3_bDynamic: Boolean = false,
    var v3_iDynamic: Int = 0,
    var v3_iDynamicWB: Int = 0,
    var v3_iDarkSkin: Int = 0,
    var v3_iColorVibrancy: Int = 0,
    var v3_lutInputSkyGUID: String = NONE_GUID,
    var v3_lutInputSkyStrength: Int = 0,
    var v3_lutInputFoliageGreenGUID: String = NONE_GUID,
    var v3_lutInputFoliageGreenStrength: Int = 0,
    var v3_lutInputFoliageBrownGUID: String = NONE_GUID,
    var v3_lutInputFoliageBrownStrength: Int = 0,
    var v3_lutOutputGUID: String = NONE_GUID,
    var v3_lutOutputStrength: Int = 0,
    var v3_iOutLUTsaturation: Int = 0,
    var v3_iOutLUTcontrast: Int = 0,
    var v3_iFinishTemp: Int = 0,
    var v3_iFinishTint: Int = 0,
    var v3_iFinishExposure: Int = 0,
    var v3_iFinishContrast: Int = 0,
    var v3_iFinishHighlights: Int = 0,
    var v3_iFinishShadows: Int = 0,
    var v3_iFinishWhites: Int = 0,
    var v3_iFinishBlacks: Int = 0,
    var v3_iFinishVibrancy: Int = 0,
    var v3_iFinishSaturation: Int = 0,
) {

    /** Back to the defaults. */
    fun reset() = read(PFCParam())

    /** Copies every setting of other into this one. */
    fun read(other: PFCParam) {
        for (field in javaClass.declaredFields) {
            if (java.lang.reflect.Modifier.isStatic(field.modifiers)) continue
            field.isAccessible = true
            field.set(this, field.get(other))
        }
    }

    companion object {
        const val NONE_GUID = "00000000000000000000000000000000"
    }
}
