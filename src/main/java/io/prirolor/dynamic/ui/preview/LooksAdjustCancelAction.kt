/*
 * Forwards a no-argument callback to onAdjustCancel on the batch view model.
 */
package io.prirolor.dynamic.ui.preview

internal class LooksAdjustCancelAction(private val viewModel: BatchViewModel): () -> Unit {
  override fun invoke() = viewModel.onAdjustCancel()
}
