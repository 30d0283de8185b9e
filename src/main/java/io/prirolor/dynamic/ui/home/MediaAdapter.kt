/*
 * Shows ItemMedia entries in a RecyclerView. Each row loads a preview through glide and shows or
 * hides badges for video, selection, limited non-image items and RAW file extensions. The diff
 * callback matches rows by uri and rebinds a row when its item is no longer equal. A click on a
 * preview goes to the listener set through onItemSelected.
 */
package io.prirolor.dynamic.ui.home

import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import io.prirolor.dynamic.databinding.ItemMediaBinding
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.model.MediaType
import io.prirolor.dynamic.utils.ktx.glide
import io.prirolor.dynamic.utils.ktx.inflater

import java.util.LinkedHashSet

class MediaAdapter : ListAdapter<ItemMedia, MediaAdapter.MediaViewHolder>(diffCallBack) {

    /**
     * Lazy, so the set is built on the first bind that needs it and then reused for every row.
     */
    private val rawExt: Set<String> by lazy { createRawExtensions() }

    private var isBatch = false
    private var selectListener: ((item: ItemMedia) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val binding = ItemMediaBinding.inflate(parent.inflater, parent, false)
        return MediaViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        getItem(position).let(holder::bind)
    }

    fun setBatch(isBatch: Boolean) {
        this.isBatch = isBatch
    }

    fun onItemSelected(listener: (item: ItemMedia) -> Unit) {
        selectListener = listener
    }

    private fun createRawExtensions(): Set<String> {
        val rawExt = listOf("CR2", "CR3", "CRW", "DNG", "NEF", "RAF", "ARW", "RW2", "RAW", "ORF")
        // Each of the 10 names is added in upper and lower case, giving 20 entries. For example,
        // "NEF" and "nef" are both present, but mixed case such as "Nef" is not.
        return rawExt.flatMapTo(LinkedHashSet()) { listOf(it.uppercase(), it.lowercase()) }
    }

    inner class MediaViewHolder(private val binding: ItemMediaBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ItemMedia) {
            val uri = item.uri.toString()

            binding.preview.glide(uri)
            binding.icVideo.isVisible = item.type == MediaType.VIDEO
            binding.icCheck.isVisible = item.isSelected
            // The badge shows only when both conditions hold. A limited video shows it, but a
            // limited image does not.
            binding.proHolder.isVisible = item.isLimited && item.type != MediaType.IMAGE
            // Exact string match against the set. An extension of "dng" shows the RAW icon, while
            // "Dng" or an empty extension does not.
            binding.icRaw.isVisible = rawExt.contains(item.extension)

            // The listener is read when the click happens, so one set after binding still applies,
            // and a null listener makes the click do nothing.
            binding.preview.setOnClickListener {
                selectListener?.invoke(item)
            }
        }
    }

    companion object {
        private val diffCallBack = object : DiffUtil.ItemCallback<ItemMedia>() {
            override fun areItemsTheSame(oldItem: ItemMedia, newItem: ItemMedia): Boolean {
                // Row identity is the uri alone, so two items with the same uri count as one row
                // whose contents may change.
                return oldItem.uri == newItem.uri
            }

            override fun areContentsTheSame(oldItem: ItemMedia, newItem: ItemMedia): Boolean {
                // Relies on ItemMedia's equals. Any field that differs, such as isSelected, makes
                // DiffUtil rebind the row.
                return oldItem == newItem
            }
        }
    }
}
