/*
 * Renders export rows in a RecyclerView, showing each image's preview, progress bar, status icons
 * and a tinted overlay from its ExportItem. DiffUtil compares items to decide which rows to
 * rebind, and onBindViewHolder passes each item to ViewHolder.bind, which sets every view from it.
 * Taps on a preview send the media uri to the listener registered through onSelect. Two adapter
 * fields, the listener and selectEnabled, are read only when a tap happens, so changing them
 * affects rows that are already bound.
 */
package io.prirolor.dynamic.ui.export

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.prirolor.dynamic.R
import io.prirolor.dynamic.databinding.ItemExportBinding
import io.prirolor.dynamic.pfc.model.ImageStatus
import io.prirolor.dynamic.ui.export.model.ExportItem
import io.prirolor.dynamic.utils.BackgroundUtils
import io.prirolor.dynamic.utils.ktx.glide
import io.prirolor.dynamic.utils.ktx.inflater

internal class ExportAdapter : ListAdapter<ExportItem, ExportAdapter.ViewHolder>(diffCallBack) {

    /**
     * Stays null until onSelect is called, and taps do nothing while it is null.
     */
    private var selectListener: ((Uri) -> Unit)? = null

    private var selectEnabled = true

    inner class ViewHolder(private val binding: ItemExportBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ExportItem) = with(binding) {
            val image = item.image
            // Holders are recycled, so the old picture is cleared before the new one loads.
            preview.setImageDrawable(null)
            when (image.preview) {
                // When there is no in-memory bitmap, the image is loaded from the media uri
                // instead.
                null -> preview.glide(image.media.uri)
                else -> preview.setImageBitmap(image.preview)
            }
            when {
                item.isSelected -> {
                    // Progress below 10 shows an indeterminate bar. For example, 7 spins, while 40
                    // shows a bar filled to 40.
                    imageLoader.isIndeterminate = image.progress < 10
                    imageLoader.progress = image.progress
                    // The loader is visible only on selected rows whose status is LOADING or
                    // EXPORTING.
                    imageLoader.visibility = when (image.status) {
                        ImageStatus.LOADING, ImageStatus.EXPORTING -> View.VISIBLE
                        else -> View.GONE
                    }
                }
                else -> {
                    // Every loader field is reset so a recycled view does not keep another row's
                    // progress.
                    imageLoader.isIndeterminate = false
                    imageLoader.progress = 0
                    imageLoader.visibility = View.GONE
                }
            }
            icSaved.visibility = when (image.status) {
                ImageStatus.EXPORTED -> View.VISIBLE
                else -> View.GONE
            }
            icCheck.setImageResource(
                when (item.isSelected) {
                    true -> R.drawable.ic_media_selected
                    else -> R.drawable.ic_media_unselected
                }
            )
            // The drawable follows selection, but the icon is shown only when the status is
            // SUCCEED.
            icCheck.visibility = when (image.status) {
                ImageStatus.SUCCEED -> View.VISIBLE
                else -> View.GONE
            }
            icLocked.visibility = when (item.isLocked) {
                true -> View.VISIBLE
                else -> View.GONE
            }
            bindOverlay(item)
            previewCard.setOnClickListener {
                // The flag is checked on each tap, not at bind time.
                if (!selectEnabled) return@setOnClickListener
                selectListener?.invoke(image.media.uri)
            }
        }

        private fun bindOverlay(item: ExportItem) = with(binding) {
            val image = item.image
            // An unselected row gets 0.5. A selected row that is LOADING with progress of at least
            // 5 gets 0.3, and any other selected row gets 0.15, so a LOADING row at progress 3
            // gets 0.15 and at 5 gets 0.3.
            val alpha = when {
                !item.isSelected -> 0.5f
                image.progress >= 5 && image.status == ImageStatus.LOADING -> 0.3f
                else -> 0.15f
            }
            previewOverlay.background = BackgroundUtils.createOverlay(alpha)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemExportBinding.inflate(parent.inflater, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    fun onSelect(listener: (Uri) -> Unit) {
        selectListener = listener
    }

    fun enableSelect(enable: Boolean) {
        selectEnabled = enable
    }

    companion object {

        private val diffCallBack = object : DiffUtil.ItemCallback<ExportItem>() {

            // Status and progress are part of identity, so a row whose progress changes counts as
            // a different item, not as changed contents.
            override fun areItemsTheSame(oldItem: ExportItem, newItem: ExportItem): Boolean =
                oldItem.image.media.uri == newItem.image.media.uri
                    && oldItem.image.status == newItem.image.status
                    && oldItem.image.progress == newItem.image.progress

            // Uses ExportItem's equals.
            override fun areContentsTheSame(oldItem: ExportItem, newItem: ExportItem): Boolean =
                oldItem == newItem
        }
    }
}
