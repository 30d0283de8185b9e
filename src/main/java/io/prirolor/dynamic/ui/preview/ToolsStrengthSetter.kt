/*
 * Forwards an integer strength to the batch view model, unchecked here.
 */
package io.prirolor.dynamic.ui.preview

internal class ToolsStrengthSetter(private val viewModel: BatchViewModel): (Int) -> Unit {
  override fun invoke(p1: Int) = viewModel.setToolsParamStrength(p1)
}
