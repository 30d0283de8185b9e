/*
 * A focus indicator built from inflated outer and inner circles. onLayout sizes the inflated root
 * relative to the outer circle so the enlarged circle has room. showAnimate shrinks the outer
 * circle from 1.5x to normal size and grows the inner one from half to normal size over 500 ms. It
 * makes the view visible when the animation starts and hides it 700 ms after it ends. hide() hides
 * the view at once.
 */
package photos.eyeq.dynamic.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import photos.eyeq.dynamic.databinding.WidgetCameraFocusBinding
import kotlin.math.roundToInt

class CameraFocusView(context: Context,
                      attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

  private val inflater by lazy { LayoutInflater.from(context) }

  /**
   * attachToParent true adds the inflated layout as a child of this FrameLayout.
   */
  private val binding = WidgetCameraFocusBinding.inflate(inflater, this, true)

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)

    // roundToInt turns 1.5 into 2, so the root becomes twice the outer circle's size: a 40 px
    // circle gives an 80 px root.
    val rootWidth = binding.circleOuter.width * scaleUpSize.roundToInt()
    val rootHeight = binding.circleOuter.height * scaleUpSize.roundToInt()

    // The resize happens only when both dimensions differ. Once either dimension matches the
    // target, no further layout is requested.
    if (binding.root.width != rootWidth && binding.root.height != rootHeight) {
      val layout = binding.root.layoutParams
      layout.width = rootWidth
      layout.height = rootHeight
      (binding.root as View).requestLayout()
    }
  }

  fun showAnimate() {
    // The outer circle starts at the enlarged size that onLayout made room for.
    val outerScaleXAnimation = ObjectAnimator.ofFloat(binding.circleOuter, "scaleX", scaleUpSize, 1f)
    val outerScaleYAnimation = ObjectAnimator.ofFloat(binding.circleOuter, "scaleY", scaleUpSize, 1f)
    val innerScaleYAnimation = ObjectAnimator.ofFloat(binding.circleInner, "scaleY", 0.5f, 1f)
    val innerScaleXAnimation = ObjectAnimator.ofFloat(binding.circleInner, "scaleX", 0.5f, 1f)

    AnimatorSet().apply {
      duration = 500
      playTogether(outerScaleXAnimation, outerScaleYAnimation, innerScaleYAnimation, innerScaleXAnimation)
      addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }
        override fun onAnimationEnd(animation: Animator) {
          // hide after delay
          postDelayed({
            visibility = View.GONE
          }, 700)
        }
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {
          // The view may still be GONE from an earlier hide, so it is shown again here.
          visibility = View.VISIBLE
        }
      })
      start()
    }
  }

  fun hide() {
    visibility = GONE
  }

  companion object {
    private const val scaleUpSize = 1.5f
  }
}
