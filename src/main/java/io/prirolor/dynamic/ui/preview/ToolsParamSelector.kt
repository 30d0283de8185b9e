/*
 * Forwards a chosen parameter item, not a bare parameter as the looks selector takes, to the tools
 * selection.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.pfc.params.ParamItem

internal class ToolsParamSelector(private val viewModel: BatchViewModel): (ParamItem) -> Unit {
  override fun invoke(p1: ParamItem) = viewModel.selectToolsParam(p1)
}
