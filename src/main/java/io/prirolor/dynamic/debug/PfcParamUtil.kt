/*
 * Dumps a PFCParam to logcat as labelled rows for debugging, optionally with the scene and preset
 * choices from a BatchParam. getFields builds a fixed, grouped list of ParamSimple rows, with
 * group titles flagged by isTitle, and both print and printDiff walk that list in order. print
 * then uses getUngroupedFields to log, under an OTHERS group, every PFCParam field the list does
 * not name. printDiff matches two parameter sets row by row by param key and logs only the rows
 * that changed, plus every group title. splitGUID, getContrast and getBias turn raw values into
 * short readable strings.
 */
package io.prirolor.dynamic.debug

import android.util.Log
import io.prirolor.dynamic.pfc.model.BatchParam
import io.prirolor.dynamic.pfc.params.AiScene
import io.prirolor.dynamic.pfc.params.BeautifyPreset
import io.prirolor.dynamic.pfc.params.LooksPreset
import photos.eyeq.pfcsdk.perfectlyclear.PFCParam

object PfcParamUtil {

    /**
     * Titles are logged at info level and value rows at verbose, so a logcat filter set to info
     * shows only the group structure.
     */
    fun print(printTag: String, method: String, pfcParam: PFCParam, batchParam: BatchParam) {
        getFields(pfcParam, batchParam).forEach {
            if (it.isTitle) {
                Log.i(printTag, "$method: group:${it.name}")
            } else {
                Log.v(printTag, "$method: name:${it.name} param:${it.param} value:${it.value}")
            }
        }
        Log.i(printTag, "$method: group:OTHERS")
        // getFields is built a second time here only to supply the set of param keys already
        // logged, so OTHERS holds just the remaining PFCParam fields.
        getUngroupedFields(pfcParam, getFields(pfcParam, batchParam)).forEach {
            Log.v(printTag, "$method: name:${it.name} param:${it.param} value:${it.value}")
        }
    }

    /**
     * No BatchParam is passed on either side, so the scene and preset rows hold the string "null"
     * for both and never show as changed.
     */
    fun printDiff(printTag: String, method: String, stock: PFCParam, mod: PFCParam) {
        // associate keeps the last value for a repeated key. Keys such as "id", "name" and the
        // titles' empty key occur more than once, so a lookup on them returns the stock value of
        // the last row with that key.
        val stockFields = getFields(stock, null).associate { it.param to it.value }
        // Titles pass the filter whatever their values, so every group header is logged even when
        // none of its rows changed.
        getFields(mod, null)
            .filter { stockFields[it.param] != it.value || it.isTitle }
            .forEach {
                if (it.isTitle) {
                    Log.i(printTag, "$method: group:${it.name}")
                } else {
                    // Both lists come from the same fixed rows, so every param key of mod is also
                    // present in stockFields.
                    val s = stockFields[it.param]
                    Log.v(printTag, "$method: name:${it.name} param:${it.param} stock:${s} mod:${it.value}")
                }
            }
    }

    fun getFields(pfcParam: PFCParam, batchParam: BatchParam?): List<ParamSimple> {
        // batchParam may be null. Kotlin's toString on a null value yields "null", so the scene
        // and preset rows then read "null" instead of failing.
        val detectedSceneId: Int? = batchParam?.getDetectedId()
        val selectedScene: AiScene? = batchParam?.getSelectedScene()
        val selectedBeautifyPreset: BeautifyPreset? = batchParam?.getBeautifyPreset()
        val selectedLooksPreset: LooksPreset? = batchParam?.getLooksPreset()
        return mutableListOf<ParamSimple>().apply {
            // Title rows carry an empty param and value and isTitle = true. The order of the add
            // calls is the order in which print and printDiff log the rows.
            add(ParamSimple("Scene", "", "", true))
            add(ParamSimple("detected", "id", detectedSceneId.toString()))
            add(ParamSimple("scene", "id", selectedScene?.id.toString()))
            add(ParamSimple("scene", "name", selectedScene?.name.toString()))

            add(ParamSimple("Beautify", "", "", true))
            add(ParamSimple("beautify", "name", selectedBeautifyPreset?.name.toString()))

            add(ParamSimple("Looks", "", "", true))
            add(ParamSimple("name", "name", selectedLooksPreset?.name.toString()))
            // GUIDs pass through splitGUID, so a 32-character GUID shows only its first 8
            // characters.
            add(ParamSimple("guid", "v3_lutOutputGUID", splitGUID(pfcParam.v3_lutOutputGUID)))
            add(ParamSimple("strength", "v3_lutOutputStrength", pfcParam.v3_lutOutputStrength.toString()))

            add(ParamSimple("AI", "", "", true))
            add(ParamSimple("ai", "v3_bDynamic", pfcParam.v3_bDynamic.toString()))
            add(ParamSimple("ai", "v3_iDynamic", pfcParam.v3_iDynamic.toString()))
            add(ParamSimple("aiColor", "v3_iDynamicWB", pfcParam.v3_iDynamicWB.toString()))
            add(ParamSimple("Skin Tone", "v3_iDarkSkin", pfcParam.v3_iDarkSkin.toString()))

            add(ParamSimple("Tone", "", "", true))
            add(ParamSimple("exposure", "core_bUseAutomaticStrengthSelection", pfcParam.core_bUseAutomaticStrengthSelection.toString()))
            add(ParamSimple("exposure", "core_iStrength", pfcParam.core_iStrength.toString()))
            // Integer codes are shown as labels. Unknown codes keep their number in the label, so
            // two labels differ exactly when the codes differ, and printDiff still catches every
            // change.
            add(ParamSimple("depth", "core_eContrast", getContrast(pfcParam.core_eContrast)))
            add(ParamSimple("depth", "core_bContrast", pfcParam.core_bContrast.toString()))
            add(ParamSimple("depth", "core_iContrast", pfcParam.core_iContrast.toString()))
            add(ParamSimple("skinDepthBias", "core_eBias", getBias(pfcParam.core_eBias)))
            add(ParamSimple("skinDepthBias", "core_fBiasScale", pfcParam.core_fBiasScale.toString()))
            add(ParamSimple("lightDiffusion", "core_bLightDiffusion", pfcParam.core_bLightDiffusion.toString()))
            add(ParamSimple("lightDiffusion", "core_fLightDiffusion", pfcParam.core_fLightDiffusion.toString()))
            add(ParamSimple("superContrast", "core_bLocalContrast", pfcParam.core_bLocalContrast.toString()))
            add(ParamSimple("superContrast", "core_iLocalContrast", pfcParam.core_iLocalContrast.toString()))
            add(ParamSimple("Face Aware", "core_bUseFAE", pfcParam.core_bUseFAE.toString()))
            add(ParamSimple("Black Point", "core_iBlackEnhancement", pfcParam.core_iBlackEnhancement.toString()))

            add(ParamSimple("Color", "", "", true))
            add(ParamSimple("colorRestore", "core_bVibrancy", pfcParam.core_bVibrancy.toString()))
            add(ParamSimple("colorRestore", "core_iVibrancy", pfcParam.core_iVibrancy.toString()))
            add(ParamSimple("colorRestore", "v3_iColorVibrancy", pfcParam.v3_iColorVibrancy.toString()))
            add(ParamSimple("fidelity", "core_bDCF", pfcParam.core_bDCF.toString()))
            add(ParamSimple("fidelity", "core_fDCF", pfcParam.core_fDCF.toString()))
            add(ParamSimple("skyEnhance", "v3_lutInputSkyGUID", splitGUID(pfcParam.v3_lutInputSkyGUID)))
            add(ParamSimple("skyEnhance", "v3_lutInputSkyStrength", pfcParam.v3_lutInputSkyStrength.toString()))
            add(ParamSimple("foliageEnhance", "v3_lutInputFoliageGreenGUID", splitGUID(pfcParam.v3_lutInputFoliageGreenGUID)))
            add(ParamSimple("foliageEnhance", "v3_lutInputFoliageGreenStrength", pfcParam.v3_lutInputFoliageGreenStrength.toString()))
            add(ParamSimple("Brown lut", "v3_lutInputFoliageBrownGUID", splitGUID(pfcParam.v3_lutInputFoliageBrownGUID)))
            add(ParamSimple("Brown Strength", "v3_lutInputFoliageBrownStrength", pfcParam.v3_lutInputFoliageBrownStrength.toString()))

            add(ParamSimple("Details", "", "", true))
            add(ParamSimple("sharpening", "core_bSharpen", pfcParam.core_bSharpen.toString()))
            add(ParamSimple("sharpening", "core_fSharpenScale", pfcParam.core_fSharpenScale.toString()))
            add(ParamSimple("noiseRemoval", "nr_bEnabled", pfcParam.nr_bEnabled.toString()))
            add(ParamSimple("noiseRemoval", "nr_iDetailOffset", pfcParam.nr_iDetailOffset.toString()))
            add(ParamSimple("noiseRemoval", "nr_iStrengthOffset", pfcParam.nr_iStrengthOffset.toString()))

            add(ParamSimple("Eye", "", "", true))
            add(ParamSimple("eyeEnlarge", "fb_bEnlarge", pfcParam.fb_bEnlarge.toString()))
            add(ParamSimple("eyeEnlarge", "fb_iEnlargeLevel", pfcParam.fb_iEnlargeLevel.toString()))
            add(ParamSimple("eyeEnhance", "fb_bEnhance", pfcParam.fb_bEnhance.toString()))
            add(ParamSimple("eyeEnhance", "fb_iEnhanceLevel", pfcParam.fb_iEnhanceLevel.toString()))
            add(ParamSimple("darkCircles", "fb_bEyeCirc", pfcParam.fb_bEyeCirc.toString()))
            add(ParamSimple("darkCircles", "fb_iEyeCirc", pfcParam.fb_iEyeCirc.toString()))
            add(ParamSimple("catchLights", "fb_bCatchLight", pfcParam.fb_bCatchLight.toString()))
            add(ParamSimple("catchLights", "fb_iCatchLight", pfcParam.fb_iCatchLight.toString()))

            add(ParamSimple("Skin", "", "", true))
            add(ParamSimple("perfectlySmooth", "fb_bSmooth", pfcParam.fb_bSmooth.toString()))
            add(ParamSimple("perfectlySmooth", "fb_iSmoothLevel", pfcParam.fb_iSmoothLevel.toString()))
            add(ParamSimple("blemishRemoval", "fb_bBlemish", pfcParam.fb_bBlemish.toString()))
            add(ParamSimple("blemishRemoval", "fb_iBlemish", pfcParam.fb_iBlemish.toString()))
            add(ParamSimple("shineRemoval", "fb_bDeFlash", pfcParam.fb_bDeFlash.toString()))
            add(ParamSimple("shineRemoval", "fb_iDeFlash", pfcParam.fb_iDeFlash.toString()))
            add(ParamSimple("skinToning", "fb_bSkinToning", pfcParam.fb_bSkinToning.toString()))
            add(ParamSimple("skinToning", "fb_iSkinToning", pfcParam.fb_iSkinToning.toString()))
            add(ParamSimple("blush", "fb_bBlush", pfcParam.fb_bBlush.toString()))
            add(ParamSimple("blush", "fb_iBlush", pfcParam.fb_iBlush.toString()))
            add(ParamSimple("Infrared Removal", "core_bInfrared", pfcParam.core_bInfrared.toString()))
            add(ParamSimple("Infrared Removal", "core_fInfrared", pfcParam.core_fInfrared.toString()))

            add(ParamSimple("Face", "", "", true))
            add(ParamSimple("teethWhitening", "fb_bTeeth", pfcParam.fb_bTeeth.toString()))
            add(ParamSimple("teethWhitening", "fb_iTeethLevel", pfcParam.fb_iTeethLevel.toString()))
            add(ParamSimple("lipSharpening", "fb_bLipSharpen", pfcParam.fb_bLipSharpen.toString()))
            add(ParamSimple("lipSharpening", "fb_iLipSharpen", pfcParam.fb_iLipSharpen.toString()))
            add(ParamSimple("faceContouring", "fb_bSlim", pfcParam.fb_bSlim.toString()))
            add(ParamSimple("faceContouring", "fb_iSlim", pfcParam.fb_iSlim.toString()))
        }
    }

    // Parameters not listed in exists: core_, fb_ and v3_ groups first, then the rest, each sorted by name
    fun getUngroupedFields(param: PFCParam, exists: List<ParamSimple>): List<ParamSimple> {
        // Hash set of the param keys already shown. Title rows contribute the empty key.
        val existParams = exists.map { it.param }.toHashSet()
        // getFields() yields name-to-string-value pairs. Every value, not only GUIDs, goes through
        // splitGUID, so any 32-character string is cut to 8 characters.
        val others = param.getFields().filterKeys { key -> !existParams.contains(key) }
            .map { ParamSimple("----", it.key, splitGUID(it.value)) }.toMutableList()

        val core = others.filter { it.param.startsWith("core_") }
            .sortedBy { it.param.replaceBefore("_", "").drop(2) }
        val fb = others.filter { it.param.startsWith("fb_") }
            .sortedBy { it.param.replaceBefore("_", "").drop(2) }
        val v3 = others.filter { it.param.startsWith("v3_") }
            .sortedBy { it.param.replaceBefore("_", "").drop(2) }
        // removeAll drops the rows already placed in a prefix group, which are the same instances.
        // This leaves only the names that start with none of the three prefixes.
        others.removeAll(core + fb + v3)
        val rest = others.sortedBy { it.param.replaceBefore("_", "").drop(2) }
        // Because the rest group is appended last, names without a core_, fb_ or v3_ prefix appear
        // at the end of OTHERS.
        return core + fb + v3 + rest
    }

    private fun splitGUID(value: String): String {
        // A value of exactly 32 characters is treated as a full GUID and shortened to its first 8.
        // A value of any other length, including an empty one, is returned unchanged.
        return if (value.length == 32) {
            value.substring(0, 8)
        } else {
            value
        }
    }

    private fun getContrast(type: Int): String {
        // Any code other than 0 or 1 is reported with its number instead of throwing.
        return when (type) {
            0 -> "HIGH_CONTRAST"
            1 -> "HIGH_DEFINITION"
            else -> "Unknown: $type"
        }
    }

    private fun getBias(type: Int): String {
        // Code 4 has no label here, so it is logged as "Unknown: 4", like any other value not
        // listed.
        return when (type) {
            0 -> "NONE"
            1 -> "ASIAN_PREFERENCE"
            2 -> "AVERAGE_PREFERENCE"
            3 -> "BRIGHTER_PREFERENCE"
            5 -> "AUTO"
            else -> "Unknown: $type"
        }
    }
}
