/*
 * Camera-switch widget that inflates its layout into this frame and animates that root: a
 * half-turn spin for each switch, and alpha fades for showing and hiding that also set visibility,
 * so a hidden widget takes no layout space.
 */
package photos.eyeq.dynamic.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import photos.eyeq.dynamic.databinding.WidgetCameraSwitchBinding

class CameraSwitchView(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }
    private val binding = WidgetCameraSwitchBinding.inflate(inflater, this, true)

    /**
     * The rotation is reset to 0 first, so svValue is always 0 and every call spins from 0 to -180
     * degrees over 600 ms, wherever an earlier spin stopped.
     */
    fun switchAnim() {
        binding.root.rotation = 0f
        val svValue = binding.root.rotation
        ObjectAnimator.ofFloat(binding.root, "rotation", svValue, svValue - 180f).apply {
            duration = 600
        }.also { viewAnimator ->
            viewAnimator.start()
        }
    }

    fun show() {
        animVisibility(true)
    }

    fun hide() {
        animVisibility(false)
    }

    /**
     * Fades from 0 to 1 or from 1 to 0 over 250 ms; when showing, the view becomes visible as the
     * fade starts, and when hiding it becomes GONE only once the fade ends, so both fades can be
     * seen.
     */
    private fun animVisibility(show: Boolean) {
        val startAlpha = if (show) 0f else 1f
        val endAlpha = if (show) 1f else 0f
        ObjectAnimator.ofFloat(binding.root, "alpha", startAlpha, endAlpha).apply {
            duration = 250
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {
                    if (show)
                        binding.root.visibility = VISIBLE
                }

                override fun onAnimationEnd(p0: Animator) {
                    if (!show)
                        binding.root.visibility = GONE
                }

                override fun onAnimationCancel(p0: Animator) {}
                override fun onAnimationRepeat(p0: Animator) {}
            })
        }.also { viewAnimator ->
            viewAnimator.start()
        }
    }
}
