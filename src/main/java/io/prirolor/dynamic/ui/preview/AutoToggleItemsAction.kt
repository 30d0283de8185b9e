/*
 * Toggles the items list's visibility and reports the new state to the auto view.
 */
package io.prirolor.dynamic.ui.preview

import android.view.View
import io.prirolor.dynamic.databinding.FragmentPreviewBinding

internal class AutoToggleItemsAction(private val binding: FragmentPreviewBinding) : () -> Unit {

    override fun invoke() {
        // Scrolls before toggling, so the list opens at the pager's current page.
        binding.itemsRv.scrollToPosition(binding.previewPager.currentItem)
        binding.itemsRv.visibility = if (binding.itemsRv.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        // Reads the visibility after the toggle, so the auto view gets the new state.
        binding.autoView.activateItems(binding.itemsRv.visibility == View.VISIBLE)
    }
}
