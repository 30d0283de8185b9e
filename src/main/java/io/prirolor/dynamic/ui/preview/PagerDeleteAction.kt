/*
 * Forwards an image item to the preview view model's onDelete handler.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.pfc.model.ImageItem

internal class PagerDeleteAction(private val viewModel: PreviewViewModel): (ImageItem) -> Unit {
  override fun invoke(p1: ImageItem) = viewModel.onDelete(p1)
}
