/*
 * A settings panel that slides down and fades in from above its laid-out position, with a 4:3 or
 * 16:9 aspect choice reported through a callback. It starts INVISIBLE so the first layout pass can
 * record its size and position, then switches to GONE. Every open or close animation uses those
 * recorded values, so toggle and hide must not run before that first layout.
 */
package photos.eyeq.dynamic.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import photos.eyeq.dynamic.R
import photos.eyeq.dynamic.camera.AspectRatio
import photos.eyeq.dynamic.databinding.WidgetCameraSettingsBinding
import photos.eyeq.dynamic.ktx.point
import photos.eyeq.dynamic.ktx.size

class CameraSettingsView(context: Context, attrs: AttributeSet? = null) :
  FrameLayout(context, attrs) {
  companion object {
    private const val openDuration = 500L
  }

  private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }
  private val binding = WidgetCameraSettingsBinding.inflate(inflater, this, true)
  private val space by lazy { resources.getDimensionPixelOffset(R.dimen.dimen_normal) }
  private lateinit var cardSize: Size
  private lateinit var closeBtnSize: Size
  private lateinit var viewSize: Size
  private lateinit var viewPoint: PointF
  /**
   * Limits the capture in onLayout to one run, so later layouts keep the first values even if the
   * view is resized.
   */
  private var isSizeInitialized = false
  private var listener: ((AspectRatio) -> Unit)? = null

  init {
    if (!isInEditMode) {
      visibility = View.INVISIBLE
    }
    setupView()
  }

  fun onRatioChange(listener: (AspectRatio) -> Unit) {
    this.listener = listener
  }

  private fun setupView() {
    setupAspect()
    binding.btnClose.setOnClickListener {
      onToggleOpen(false)
    }
  }

  private fun setupAspect() = binding.apply {
    // 4:3 is the default. Each click handler keeps exactly one option activated, updates the label
    // and reports the choice.
    aspect4x3.isActivated = true
    aspect16x9.setOnClickListener {
      aspect16x9.isActivated = true
      aspect4x3.isActivated = false
      aspectLabel.text = "Wide crop (16:9)"
      listener?.invoke(AspectRatio.ASP_16x9)
    }
    aspect4x3.setOnClickListener {
      aspect4x3.isActivated = true
      aspect16x9.isActivated = false
      aspectLabel.text = "Full image (4:3)"
      listener?.invoke(AspectRatio.ASP_4x3)
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)

    if (!isSizeInitialized) {
      viewSize = this.size
      viewPoint = this.point
      cardSize = binding.settingsCard.size
      closeBtnSize = binding.btnClose.size

      isSizeInitialized = true
      visibility = View.GONE
    }
  }

  fun toggle() {
    // Both INVISIBLE and GONE count as closed, so calling this in either state opens the panel.
    onToggleOpen(visibility != View.VISIBLE)
  }

  fun hide() {
    onToggleOpen(false)
  }

  private fun onToggleOpen(open: Boolean) {
    if (open) {
      // Keeps the view transparent at the moment onAnimationStart makes it VISIBLE, before the
      // first animated frame.
      alpha = 0f
    }
    val startAlpha = if (open) 0f else 1f
    val endAlpha = if (open) 1f else 0f
    // The closed position sits (height - space) above the recorded y. For example, y 100, height
    // 400 and space 16 give a start of -284, which slides down to 100.
    val startY = if (open) viewPoint.y - (viewSize.height - space) else viewPoint.y
    val endY = if (open) viewPoint.y else viewPoint.y - (viewSize.height - space)
    val alphaAnim = ObjectAnimator.ofFloat(this, "alpha", startAlpha, endAlpha)
    // Scale reuses the alpha endpoints, so the panel grows from 0 to 1 when opening and shrinks to
    // 0 when closing.
    val scaleXAnim = ObjectAnimator.ofFloat(this, "scaleX", startAlpha, endAlpha)
    val scaleYAnim = ObjectAnimator.ofFloat(this, "scaleY", startAlpha, endAlpha)
    val yAnim = ObjectAnimator.ofFloat(this, "y", startY, endY)

    AnimatorSet().apply {
      playTogether(alphaAnim, scaleXAnim, scaleYAnim, yAnim)
      addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
          if (open) visibility = View.VISIBLE
        }

        override fun onAnimationEnd(animator: Animator) {
          if (open) {
            alpha = 1f
          } else {
            // Closing always ends GONE. Calling hide on a panel that is already closed runs the
            // animation out of sight and leaves it GONE.
            visibility = View.GONE
            alpha = 0f
          }
        }

        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
      })
      duration = openDuration
      start()
    }
  }
}
