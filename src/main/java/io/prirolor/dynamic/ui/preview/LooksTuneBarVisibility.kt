/*
 * Passes a boolean to the fragment's onHideTuneBar, unchanged.
 */
package io.prirolor.dynamic.ui.preview

internal class LooksTuneBarVisibility(private val fragment: PreviewFragment): (Boolean) -> Unit {
  override fun invoke(p1: Boolean) = fragment.onHideTuneBar(p1)
}
