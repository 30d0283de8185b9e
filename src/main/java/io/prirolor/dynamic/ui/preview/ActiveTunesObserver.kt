/*
 * Passes each list of active tune types to the tune tabs view unchanged, with no filtering here.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.databinding.FragmentPreviewBinding
import io.prirolor.dynamic.model.TuneType

internal class ActiveTunesObserver(private val binding: FragmentPreviewBinding): (List<TuneType>) -> Unit {
  override fun invoke(p1: List<TuneType>) {
    binding.tuneTabs.setActiveTunes(p1)
  }
}
