/*
 * Flips the btnChevron image on each accepted click with a 500 ms rotation around the X axis and
 * calls the registered callback straight away. The view's activated flag changes only when the
 * rotation ends. Clicks that arrive during a rotation are dropped.
 */
package photos.eyeq.dynamic.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import photos.eyeq.dynamic.databinding.WidgetCameraSettingsButtonBinding

class CameraSettingButton(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
  private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }
  private val binding = WidgetCameraSettingsButtonBinding.inflate(inflater, this, true)
  private var listener: (() -> Unit)? = null
  /**
   * Set when a rotation starts and cleared in onAnimationEnd; it is the only guard against
   * overlapping rotations.
   */
  private var isAnimating = false

  init {
    setupView()
  }

  private fun setupView() {
    binding.root.setOnClickListener {
      if (isAnimating) return@setOnClickListener
      animateChevron()
      // Runs while the rotation is still going, so the callback sees the activated state from
      // before the click.
      listener?.invoke()
    }
  }

  fun onClick(listener: () -> Unit) {
    this.listener = listener
  }

  private fun animateChevron() = binding.apply {
    isAnimating = true
    // This reads the outer view's activated flag. Inactive turns the chevron to 180 degrees and
    // active turns it to 0, so two completed clicks bring it back to the start.
    val rotation = if (isActivated) 0f else 180f
    ObjectAnimator.ofFloat(btnChevron, "rotationX", btnChevron.rotationX, rotation).apply {
      duration = 500
      addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {
          this@CameraSettingButton.isActivated = !this@CameraSettingButton.isActivated
          isAnimating = false
        }

        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
      })
      start()
    }
  }
}
