/*
 * Enumerates the adjustable parameters, each with a display string resource and the ParamGroup it
 * is shown under. Declaration order keeps each group's parameters contiguous, in the order AI,
 * Tone, Color, Details, Eye, Skin, Face, Looks, Finishing. That is the same relative order in
 * which ParamGroup declares these groups. All nine groups used here keep ParamGroup's default
 * isFree of false.
 */
package io.prirolor.dynamic.pfc.params

import androidx.annotation.StringRes
import io.prirolor.dynamic.R

enum class Param(@StringRes val nameRes: Int,
                 val group: ParamGroup) {

    Ai(R.string.param_ai, ParamGroup.AI),
    AiColor(R.string.param_ai_color, ParamGroup.AI),

    Exposure(R.string.param_exposure, ParamGroup.Tone),
    SuperContrast(R.string.param_super_contrast, ParamGroup.Tone),
    LightDiffusion(R.string.param_light_diffusion, ParamGroup.Tone),
    Depth(R.string.param_depth, ParamGroup.Tone),
    SkinDepthBias(R.string.param_skin_n_depth_bias, ParamGroup.Tone),
    WhitePoint(R.string.param_white_point, ParamGroup.Tone),
    BlackPoint(R.string.param_black_point, ParamGroup.Tone),

    ColorContrast(R.string.param_color_contrast, ParamGroup.Color),
    Fidelity(R.string.param_fidelity, ParamGroup.Color),
    Vibrancy(R.string.param_vibrancy, ParamGroup.Color),
    SkyEnhance(R.string.param_sky_enhance, ParamGroup.Color),
    FoliageEnhance(R.string.param_foliage_enhance, ParamGroup.Color),

    Sharpening(R.string.param_sharpening, ParamGroup.Details),
    NoiseRemoval(R.string.param_noise_removal, ParamGroup.Details),

    EyeEnhance(R.string.param_eye_enhance, ParamGroup.Eye),
    EyeEnlarge(R.string.param_eye_enlarge, ParamGroup.Eye),
    DarkCircles(R.string.param_dark_circles, ParamGroup.Eye),
    CatchLights(R.string.param_catch_lights, ParamGroup.Eye),

    /**
     * PerfectlySmooth uses R.string.param_skin. Constant name and resource key also differ for the
     * Face entries below, so match these entries by constant, not by key.
     */
    PerfectlySmooth(R.string.param_skin, ParamGroup.Skin),
    BlemishRemoval(R.string.param_blemish_removal, ParamGroup.Skin),
    ShineRemoval(R.string.param_shine_removal, ParamGroup.Skin),
    SkinToning(R.string.param_skin_toning, ParamGroup.Skin),
    Blush(R.string.param_blush, ParamGroup.Skin),

    FaceContouring(R.string.param_face, ParamGroup.Face),
    TeethWhitening(R.string.param_teeth, ParamGroup.Face),
    LipSharpening(R.string.param_lip, ParamGroup.Face),

    LooksStrength(R.string.param_looks_strength, ParamGroup.Looks),
    LooksSaturation(R.string.param_looks_saturation, ParamGroup.Looks),
    LooksContrast(R.string.param_looks_contrast, ParamGroup.Looks),

    // Finishing
    ColorTemp(R.string.param_color_temp, ParamGroup.Finishing),
    Tint(R.string.param_tint, ParamGroup.Finishing),
    /**
     * FinishingExposure reuses R.string.param_exposure, the same label as Exposure in Tone. The
     * two can only be told apart by constant or group, not by nameRes.
     */
    FinishingExposure(R.string.param_exposure, ParamGroup.Finishing),
    Contrast(R.string.param_contrast, ParamGroup.Finishing),
    Highlights(R.string.param_highlights, ParamGroup.Finishing),
    Shadows(R.string.param_shadows, ParamGroup.Finishing),
    Whites(R.string.param_whites, ParamGroup.Finishing),
    Blacks(R.string.param_blacks, ParamGroup.Finishing),
    /**
     * FinishVibrancy uses R.string.param_vibrance, a different resource from the param_vibrancy
     * used by Vibrancy in the Color group.
     */
    FinishVibrancy(R.string.param_vibrance, ParamGroup.Finishing),
    Saturation(R.string.param_saturation, ParamGroup.Finishing),
}
