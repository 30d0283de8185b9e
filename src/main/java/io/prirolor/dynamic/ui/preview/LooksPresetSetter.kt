/*
 * Forwards a chosen looks preset to the batch view model's setLooksPreset.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.pfc.params.LooksPreset

internal class LooksPresetSetter(private val viewModel: BatchViewModel): (LooksPreset) -> Unit {
  override fun invoke(p1: LooksPreset) = viewModel.setLooksPreset(p1)
}
