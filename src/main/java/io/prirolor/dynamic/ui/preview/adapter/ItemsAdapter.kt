/*
 * Shows ImageItem thumbnails in ItemPreviewBatchBinding rows, marks the row at selectedPosition as
 * activated, and passes delete and tap events to callbacks that the host registers. The host
 * submits lists through ListAdapter, which diffs them with diffCallBack. setSelected only records
 * the index, so a row shows the new highlight the next time it is bound. Both listeners are read
 * when the click happens, so callbacks registered after rows are bound still receive events.
 */
package io.prirolor.dynamic.ui.preview.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.prirolor.dynamic.databinding.ItemPreviewBatchBinding
import io.prirolor.dynamic.pfc.model.ImageItem
import io.prirolor.dynamic.utils.ktx.glide
import io.prirolor.dynamic.utils.ktx.inflater

class ItemsAdapter : ListAdapter<ImageItem, ItemsAdapter.ViewHolder>(diffCallBack) {

    companion object {
        /**
         * Identity includes status, so a change of status is treated as one item removed and
         * another inserted, not as a change. Content equality also requires ImageItem's own
         * equals, so any other field that equals compares causes a rebind.
         */
        private val diffCallBack = object : DiffUtil.ItemCallback<ImageItem>() {
            override fun areItemsTheSame(oldItem: ImageItem, newItem: ImageItem): Boolean {
                return oldItem.media.uri == newItem.media.uri
                        && oldItem.status == newItem.status
            }

            override fun areContentsTheSame(oldItem: ImageItem, newItem: ImageItem): Boolean {
                return oldItem.status == newItem.status
                        && oldItem == newItem
            }
        }
    }

    /**
     * Index of the highlighted thumbnail; it starts at the first row.
     */
    private var selectedPosition: Int = 0

    private var deleteListener: ((ImageItem) -> Unit)? = null
    private var selectListener: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemPreviewBatchBinding.inflate(parent.inflater, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // The bind-time position is used only for the comparison with selectedPosition that sets
        // the highlight.
        holder.bind(item, position)
    }

    fun setSelected(position: Int) {
        selectedPosition = position
    }

    fun onDelete(listener: (ImageItem) -> Unit) {
        deleteListener = listener
    }

    fun onSelect(listener: (Int) -> Unit) {
        selectListener = listener
    }

    inner class ViewHolder(private val binding: ItemPreviewBatchBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ImageItem, position: Int) = with(binding) {
            previewSmall.glide(item.media.uri)
            previewSmall.isActivated = position == selectedPosition
            // Captures the item bound here, so each rebind replaces this listener with one for the
            // new item.
            btnDelete.setOnClickListener { deleteListener?.invoke(item) }
            // Reports the position looked up at click time, not the one captured at bind time.
            previewSmall.setOnClickListener {
                val current = adapterPosition
                if (current != RecyclerView.NO_POSITION) selectListener?.invoke(current)
            }
        }
    }
}
