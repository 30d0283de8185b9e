/*
 * Hands each received list of parameter items to the looks view's setParams, passing the list as
 * received.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.databinding.FragmentPreviewBinding
import io.prirolor.dynamic.pfc.params.ParamItem

internal class LooksParamsBinder(
  private val binding: FragmentPreviewBinding,
): (List<ParamItem>) -> Unit {
  override fun invoke(p1: List<ParamItem>) = binding.looksView.setParams(p1)
}
