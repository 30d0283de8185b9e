/*
 * Passes each emitted strength to the finish view.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.databinding.FragmentPreviewBinding

internal class FinishingStrengthListener(private val binding: FragmentPreviewBinding) :
    (Int?) -> Unit {

    override fun invoke(strength: Int?) {
        // A null value throws here.
        binding.finishView.setParamStrength(strength!!)
    }
}
