/*
 * Moves the preview pager to the given page index at once, with smooth scrolling turned off.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.databinding.FragmentPreviewBinding

internal class PagerPageSetter(private val binding: FragmentPreviewBinding): (Int) -> Unit {
  override fun invoke(p1: Int) = binding.previewPager.setCurrentItem(p1, false)
}
