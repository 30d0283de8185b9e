/*
 * Bottom sheet listing folders from the activity-scoped HomeViewModel in a horizontal grid. On
 * each emitted folder list it adjusts the span count, submits the list and, once diffing finishes,
 * scrolls toward the selected folder. Tapping a folder reports it to the view model and closes the
 * sheet.
 */
package io.prirolor.dynamic.ui.folder

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.prirolor.dynamic.core.BaseBottomSheet
import io.prirolor.dynamic.databinding.SheetFolderBinding
import io.prirolor.dynamic.model.ItemFolder
import io.prirolor.dynamic.ui.home.HomeViewModel
import io.prirolor.dynamic.utils.autoClearedAdapter

class FoldersSheet : BaseBottomSheet<SheetFolderBinding>() {

    private val viewModel by activityViewModels<HomeViewModel>()

    private val adapter by autoClearedAdapter { FoldersAdapter() }

    /**
     * Lazy, so one manager is reused across list updates and setSpanCount changes it in place.
     */
    private val layoutManager by lazy { GridLayoutManager(context, 2, RecyclerView.HORIZONTAL, false) }

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): SheetFolderBinding {
        return SheetFolderBinding.inflate(inflater, container, false)
    }

    override fun setupViews() {
        setupRecyclerView()
    }

    override fun setupObservers() {
        viewModel.folders.observe(viewLifecycleOwner) { items ->
            setSpanCount(items.size)
            // Scrolling runs in the commit callback so positions refer to the newly applied list.
            adapter.submitList(items) {
                scrollToSelectedFolder(items)
            }
        }
    }

    private fun setupRecyclerView() = with(binding) {
        foldersRv.layoutManager = layoutManager
        foldersRv.adapter = adapter
        adapter.onFolderSelected {
            viewModel.onSelectFolder(it)
            dismiss()
        }
    }

    private fun setSpanCount(listSize: Int) {
        // More than eight folders use two rows, e.g. 9 items gives 2 and 8 gives 1.
        val newSpanCount = if (listSize > 8) 2 else 1

        if (layoutManager.spanCount != newSpanCount) {
            layoutManager.spanCount = newSpanCount
        }
    }

    private fun scrollToSelectedFolder(list: List<ItemFolder>) {
        var position = list.indexOfFirst { it.isSelected }

        // With no selection nothing scrolls; otherwise the target is one past the selected folder
        // unless it is last, e.g. index 3 of 10 goes to 4, index 9 stays 9.
        if (position == -1) return
        else if (position + 1 < list.size) position++

        try {
            binding.foldersRv.postDelayed({ binding.foldersRv.smoothScrollToPosition(position) }, 200)
        } catch (e: Exception) {
            Log.e("FoldersSheet", "scrollToSelectedFolder Exception:", e)
        }
    }

}
