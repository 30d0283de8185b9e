/*
 * Sends each image item to the export info view with the fragment view model's export mode, read
 * at the moment of each call.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.databinding.FragmentPreviewBinding
import io.prirolor.dynamic.pfc.model.ImageItem

internal class ExportInfoObserver(
  private val binding: FragmentPreviewBinding,
  private val fragment: PreviewFragment,
): (ImageItem) -> Unit {
  override fun invoke(p1: ImageItem) {
    binding.exportInfo.setInfo(p1, fragment.viewModel.exportMode)
  }
}
