/*
 * Forwards one list of active parameter groups to the tools, beautify and looks views, so all
 * three panels get the same active set.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.databinding.FragmentPreviewBinding
import io.prirolor.dynamic.pfc.params.ParamGroup

internal class ActiveGroupsObserver(private val binding: FragmentPreviewBinding): (List<ParamGroup>) -> Unit {
  override fun invoke(p1: List<ParamGroup>) {
    binding.toolsView.setActiveGroups(p1)
    binding.beautifyView.setActiveGroups(p1)
    binding.looksView.setActiveGroups(p1)
  }
}
