/*
 * Pushes an integer strength value to the looks view; nothing here checks or clamps the value.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.databinding.FragmentPreviewBinding

internal class LooksStrengthBinder(
  private val binding: FragmentPreviewBinding,
): (Int) -> Unit {
  override fun invoke(p1: Int) { binding.looksView.setParamStrength(p1) }
}
