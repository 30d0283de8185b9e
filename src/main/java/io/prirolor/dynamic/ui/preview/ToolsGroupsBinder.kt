/*
 * Hands each received list of parameter groups to the tools view's setGroups, passing the list as
 * received.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.databinding.FragmentPreviewBinding
import io.prirolor.dynamic.pfc.params.ParamGroup

internal class ToolsGroupsBinder(
  private val binding: FragmentPreviewBinding,
): (List<ParamGroup>) -> Unit {
  override fun invoke(p1: List<ParamGroup>) = binding.toolsView.setGroups(p1)
}
