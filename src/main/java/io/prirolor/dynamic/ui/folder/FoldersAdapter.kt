/*
 * Shows folders in a RecyclerView through ListAdapter, diffing each submitted list with the
 * callback below. Each holder binds the thumbnail, count and name, marks the card activated when
 * the folder is selected, and forwards card clicks to the listener set by onFolderSelected; clicks
 * before one is set do nothing.
 */
package io.prirolor.dynamic.ui.folder

import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import io.prirolor.dynamic.databinding.ItemFolderBinding
import io.prirolor.dynamic.model.ItemFolder
import io.prirolor.dynamic.utils.ktx.glide
import io.prirolor.dynamic.utils.ktx.inflater

class FoldersAdapter : ListAdapter<ItemFolder, FoldersAdapter.FolderViewHolder>(diffCallBack) {

    /**
     * Holds only the latest listener; another onFolderSelected call replaces it.
     */
    private var selectListener: ((selectedFolder: ItemFolder) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        val binding = ItemFolderBinding.inflate(parent.inflater, parent, false)
        return FolderViewHolder(binding)
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    fun onFolderSelected(listener: (selectedFolder: ItemFolder) -> Unit) {
        selectListener = listener
    }

    inner class FolderViewHolder(private val binding: ItemFolderBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ItemFolder) = with(binding) {
            val imageData = item.thumbnail.toString()
            val itemSize = item.size
            // Only a size above one gets the plural, so 0 shows as "0 Photo" and 2 as "2 Photos".
            val imagesSize = if (itemSize > 1) "$itemSize Photos" else "$itemSize Photo"

            thumbnail.glide(imageData)
            count.text = imagesSize
            name.text = item.name

            thumbnailCard.isActivated = item.isSelected
            thumbnailCard.setOnClickListener {
                selectListener?.invoke(item)
            }
        }
    }

    companion object {
        private val diffCallBack = object : DiffUtil.ItemCallback<ItemFolder>() {
            override fun areItemsTheSame(oldItem: ItemFolder, newItem: ItemFolder): Boolean {
                // Identity is the thumbnail, so two folders sharing a thumbnail count as the same
                // item.
                return oldItem.thumbnail == newItem.thumbnail
            }

            override fun areContentsTheSame(oldItem: ItemFolder, newItem: ItemFolder): Boolean {
                // Uses ItemFolder's equals, so a row rebinds only when that reports a difference.
                return oldItem == newItem
            }
        }
    }
}
