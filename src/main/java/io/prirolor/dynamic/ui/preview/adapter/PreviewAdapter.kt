/*
 * Binds full-size ImageItem previews into ItemPreviewImageXBinding pages. A single-finger press
 * swaps in the cropped bitmap, and lifting or cancelling the gesture swaps the preview back. Each
 * bind installs a touch listener that decides whether the parent may intercept events, so that
 * pinches and pans inside the image stay with imagePreview. setResult chooses the image and also
 * sets the loading indicator from the item's status. The listener calls it on every press and
 * release.
 */
package io.prirolor.dynamic.ui.preview.adapter

import android.view.MotionEvent
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.prirolor.dynamic.databinding.ItemPreviewImageXBinding
import io.prirolor.dynamic.pfc.model.ImageItem
import io.prirolor.dynamic.pfc.model.ImageStatus
import io.prirolor.dynamic.utils.ktx.glide
import io.prirolor.dynamic.utils.ktx.inflater

class PreviewAdapter : ListAdapter<ImageItem, PreviewAdapter.ViewHolderImage>(imageItemsDiffCallBack) {

    companion object {
        /**
         * Contents compare only status, and same items must already share status. So any pair that
         * reaches areContentsTheSame counts as unchanged, and new bitmaps on an item with the same
         * uri and status do not cause a rebind.
         */
        private val imageItemsDiffCallBack = object : DiffUtil.ItemCallback<ImageItem>() {
            override fun areItemsTheSame(oldItem: ImageItem, newItem: ImageItem): Boolean {
                return oldItem.media.uri == newItem.media.uri
                        && oldItem.status == newItem.status
            }

            override fun areContentsTheSame(oldItem: ImageItem, newItem: ImageItem): Boolean {
                return oldItem.status == newItem.status
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderImage {
        val binding = ItemPreviewImageXBinding.inflate(parent.inflater, parent, false)
        // The parent is kept so the touch listener can call requestDisallowInterceptTouchEvent on
        // the container that holds this page.
        return ViewHolderImage(binding, parent)
    }

    override fun onBindViewHolder(holder: ViewHolderImage, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    inner class ViewHolderImage(
        private val binding: ItemPreviewImageXBinding,
        private val parent: ViewGroup
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ImageItem): Unit = with(binding) {
            // Each bind starts by showing the preview rather than the cropped image.
            setResult(item, false)

            imagePreview.isSuperZoomEnabled = false
            imagePreview.setDoubleTapScale(-1f)
            imagePreview.setOnTouchListener { view, event ->
                var result = true
                // This applies when two or more pointers are down, or when the image can still
                // scroll both right and left, meaning it is panned somewhere in the middle. Both
                // checks are on imagePreview, because view is the view the listener is attached
                // to.
                if (event.pointerCount >= 2 || (view.canScrollHorizontally(1) && imagePreview.canScrollHorizontally(
                        -1
                    ))
                ) {
                    /* let the parent know not to hijack any events
                       as user can pan within the ImageView */
                    when (event.action) {
                        // DOWN and MOVE block interception and return false, so imagePreview's own
                        // onTouchEvent still runs and handles the pan or pinch.
                        MotionEvent.ACTION_DOWN -> {
                            parent.requestDisallowInterceptTouchEvent(true)
                            result = false
                        }
                        MotionEvent.ACTION_UP -> {
                            // UP allows interception again and returns true, which consumes the
                            // event before imagePreview's onTouchEvent sees it.
                            parent.requestDisallowInterceptTouchEvent(false)
                            result = true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            parent.requestDisallowInterceptTouchEvent(true)
                            result = false
                        }
                        else -> {
                            // do nothing
                        }
                    }
                }

                // This runs separately from the block above. For example, a one-finger DOWN shows
                // the cropped bitmap, and the following UP or CANCEL restores the preview.
                if (event.pointerCount == 1) {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            setResult(item, true)
                        }
                        MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                            setResult(item, false)
                        }
                        else -> {
                            // do nothing
                        }
                    }
                }

                // Stays true unless the pan or multi-touch case returned false, so plain
                // single-finger events are consumed here.
                result
            }
        }

        /**
         * When isOriginal is true, item.cropped is shown; otherwise item.preview is shown. Either
         * case falls back to the media uri through glide when the bitmap is null or recycled.
         * Example: if preview is recycled and cropped is present, bind shows the uri image, a
         * press shows cropped, and a release shows the uri image again.
         */
        private fun setResult(item: ImageItem, isOriginal: Boolean) = with(binding) {
            if (isOriginal) {
                // The isRecycled check keeps a recycled bitmap away from setImageBitmap, which
                // could not draw it.
                if (item.cropped != null && !item.cropped!!.isRecycled) {
                    imagePreview.setImageBitmap(item.cropped)
                } else {
                    imagePreview.glide(item.media.uri)
                }
            } else {
                if (item.preview != null && !item.preview!!.isRecycled) {
                    imagePreview.setImageBitmap(item.preview)
                } else {
                    imagePreview.glide(item.media.uri)
                }
            }
            val loading = item.status == ImageStatus.LOADING
            // The check is made first so that repeated touches, each of which calls setResult,
            // leave the indicator alone when its state has not changed.
            if (imageLoader.isVisible != loading) {
                imageLoader.isVisible = loading
            }
        }

    }
}
