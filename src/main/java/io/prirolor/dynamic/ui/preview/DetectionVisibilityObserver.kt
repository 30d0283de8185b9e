/*
 * Shows the detection container while no image is present or the image is still loading, and hides
 * it otherwise, setting visibility through a post.
 */
package io.prirolor.dynamic.ui.preview

import android.view.View

import io.prirolor.dynamic.databinding.FragmentPreviewBinding
import io.prirolor.dynamic.pfc.model.ImageItem
import io.prirolor.dynamic.pfc.model.ImageStatus

internal class DetectionVisibilityObserver(
  private val binding: FragmentPreviewBinding,
): (ImageItem?) -> Unit {
  /**
   * Last requested state. While null, the view's current visibility is used, so a request that
   * matches the view posts nothing.
   */
  private var requestedVisible: Boolean? = null

  override fun invoke(p1: ImageItem?) {
    val visible = p1 == null || p1.status == ImageStatus.LOADING
    val current = requestedVisible ?: (binding.detectionContainer.visibility == View.VISIBLE)
    if (current == visible) return
    requestedVisible = visible
    binding.detectionContainer.post {
      binding.detectionContainer.visibility = if (visible) View.VISIBLE else View.GONE
    }
  }
}
