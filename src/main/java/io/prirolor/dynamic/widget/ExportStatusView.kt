/*
 * Overlay that shows save or share progress for one image: setInfo picks a message from the export
 * mode, then sets the visibility of the overlay, message, loader and check image from the image's
 * status.
 */
package io.prirolor.dynamic.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import io.prirolor.dynamic.R
import io.prirolor.dynamic.databinding.WidgetSaveLoaderBinding
import io.prirolor.dynamic.pfc.model.ImageItem
import io.prirolor.dynamic.pfc.model.ImageStatus
import io.prirolor.dynamic.ui.export.model.ExportMode

class ExportStatusView(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val inflater by lazy { LayoutInflater.from(context) }
    private val binding = WidgetSaveLoaderBinding.inflate(inflater, this, true)

    fun setInfo(imageItem: ImageItem, exportMode: ExportMode? = ExportMode.NONE) {
        // Only SAVE and SHARE continue. NONE, null or any other mode returns before anything is
        // touched, so the view keeps whatever state it last had.
        val resId = when(exportMode) {
            ExportMode.SAVE -> R.string.saving
            ExportMode.SHARE -> R.string.share_preparing
            else -> return
        }
        binding.exportMsg.setText(resId)
        when(imageItem.status) {
            ImageStatus.LOADING, ImageStatus.SUCCEED -> {
                // LOADING and SUCCEED hide the whole overlay. Any status not listed below leaves
                // every visibility as it was.
                visibility = GONE
            }
            ImageStatus.EXPORTING -> {
                visibility = VISIBLE
                binding.exportMsg.visibility = VISIBLE
                binding.exportLoader.visibility = VISIBLE
                binding.exportLoader.setProgress(imageItem.progress)

                // when exporting, hide checked image
                binding.pfcImg.visibility = GONE
            }
            ImageStatus.EXPORTED -> {
                visibility = VISIBLE
                // INVISIBLE rather than GONE keeps the space of the message and loader while the
                // check image is shown.
                binding.exportMsg.visibility = INVISIBLE
                binding.exportLoader.visibility = INVISIBLE

                // after export, show checked then hide after delay
                binding.pfcImg.visibility = VISIBLE
                // The whole overlay is hidden after 550 ms. The message text set above stays in
                // place for the next call.
                binding.root.postDelayed({ visibility = GONE }, 550)
            }
            else -> {}
        }
    }
}
