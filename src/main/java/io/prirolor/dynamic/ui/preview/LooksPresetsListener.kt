/*
 * Forwards each emitted list of looks presets to the looks view.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.databinding.FragmentPreviewBinding
import io.prirolor.dynamic.pfc.model.LooksItem

internal class LooksPresetsListener(private val binding: FragmentPreviewBinding) :
    (List<LooksItem>?) -> Unit {

    override fun invoke(looksPresets: List<LooksItem>?) {
        // A null list throws.
        binding.looksView.setPresets(looksPresets!!)
    }
}
