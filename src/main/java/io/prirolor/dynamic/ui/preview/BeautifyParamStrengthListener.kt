/*
 * Passes each emitted strength to the beautify view's setParamStrength.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.databinding.FragmentPreviewBinding

internal class BeautifyParamStrengthListener(private val binding: FragmentPreviewBinding) :
    (Int?) -> Unit {

    override fun invoke(strength: Int?) {
        // A null value throws instead of being ignored.
        binding.beautifyView.setParamStrength(strength!!)
    }
}
