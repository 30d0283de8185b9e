/*
 * Hands each emitted list of parameter groups to the beautify view.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.databinding.FragmentPreviewBinding
import io.prirolor.dynamic.pfc.params.ParamGroup

internal class BeautifyGroupsListener(private val binding: FragmentPreviewBinding) :
    (List<ParamGroup>?) -> Unit {

    override fun invoke(groups: List<ParamGroup>?) {
        // A null list throws here instead of being skipped.
        binding.beautifyView.setGroups(groups!!)
    }
}
