/*
 * Shows the reset button for true and sets it to GONE for false, so it then takes no layout space.
 */
package io.prirolor.dynamic.ui.preview

import android.view.View

import io.prirolor.dynamic.databinding.FragmentPreviewBinding

internal class ResetButtonVisibilityObserver(
  private val binding: FragmentPreviewBinding,
): (Boolean) -> Unit {
  override fun invoke(p1: Boolean) {
    binding.btnReset.visibility = if (p1) View.VISIBLE else View.GONE
  }
}
