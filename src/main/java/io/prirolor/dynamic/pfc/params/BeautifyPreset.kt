/*
 * Lists the beauty presets, each pairing a display string resource with a preset file path and a
 * free flag.
 */
package io.prirolor.dynamic.pfc.params

import androidx.annotation.StringRes
import io.prirolor.dynamic.R

enum class BeautifyPreset(@StringRes val nameRes: Int,
                          val path: String,
                          val isFree: Boolean = false) {
    /**
     * isFree defaults to false. None and AiRetouch are the only constants passing true, and every
     * other preset takes the default.
     */
    None(R.string.none, "none.preset", true),
    AiRetouch(R.string.preset_ai_retouch, "", true),
    LightPowder(R.string.preset_light_powder, "light_powder.preset"),
    ClearSkin(R.string.preset_clear_skin, "clear_skin.preset"),
    BalancedPortrait(R.string.preset_balanced_portrait, "balanced_portrait.preset"),
    BalancedPortraitPlus(R.string.preset_balanced_portrait_plus, "balanced_portrait_plus.preset"),
    Studio(R.string.preset_studio, "studio.preset"),
    NaturalCatchlight(R.string.preset_natural_catchlight, "natural_catchlight.preset"),
    MiddleAge(R.string.preset_middle_age, "middle_age.preset"),
    RuggedSkin(R.string.preset_rugged_skin, "rugged_skin.preset")
}
