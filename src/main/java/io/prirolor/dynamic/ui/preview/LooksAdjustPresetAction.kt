/*
 * Forwards a no-argument callback to onAdjustPreset on the batch view model.
 */
package io.prirolor.dynamic.ui.preview

internal class LooksAdjustPresetAction(private val viewModel: BatchViewModel): () -> Unit {
  override fun invoke() = viewModel.onAdjustPreset()
}
