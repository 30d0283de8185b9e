/*
 * Forwards a chosen parameter to the batch view model's looks parameter selection.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.pfc.params.Param

internal class LooksParamSelector(private val viewModel: BatchViewModel): (Param) -> Unit {
  override fun invoke(p1: Param) = viewModel.selectLooksParam(p1)
}
