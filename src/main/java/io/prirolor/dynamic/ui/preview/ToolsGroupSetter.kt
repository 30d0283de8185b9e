/*
 * Passes a chosen parameter group to the batch view model as the tools group.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.pfc.params.ParamGroup

internal class ToolsGroupSetter(private val viewModel: BatchViewModel): (ParamGroup) -> Unit {
  override fun invoke(p1: ParamGroup) = viewModel.setToolsGroup(p1)
}
