/*
 * Forwards each emitted list of beautify presets to the beautify view.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.databinding.FragmentPreviewBinding
import io.prirolor.dynamic.pfc.model.BeautifyItem

internal class BeautifyPresetsListener(private val binding: FragmentPreviewBinding) :
    (List<BeautifyItem>?) -> Unit {

    override fun invoke(beautifyPresets: List<BeautifyItem>?) {
        // A null list throws instead of clearing the presets.
        binding.beautifyView.setPresets(beautifyPresets!!)
    }
}
