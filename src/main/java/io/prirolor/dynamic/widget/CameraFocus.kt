/*
 * Focus indicator built from an outer and an inner circle. On layout it sizes its root to twice
 * the outer circle. showAnimate makes it visible while the outer circle shrinks from 1.5x and the
 * inner one grows from 0.5x to full size, all at once. hide removes it from layout.
 */
package io.prirolor.dynamic.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import io.prirolor.dynamic.databinding.WidgetFocusCircleBinding
import kotlin.math.roundToInt

class CameraFocus (context: Context,attrs : AttributeSet? = null) :
    FrameLayout(context, attrs) {

    companion object {
        private const val scaleUpSize = 1.5f
    }

    private val inflater by lazy { LayoutInflater.from(context)  }

    private val binding = WidgetFocusCircleBinding.inflate(inflater,this,true)

    constructor(context: Context) : this(context, null)

    override fun onLayout(changed: Boolean, l:Int, t:Int, r:Int, b:Int) {
        super.onLayout(changed, l, t, r, b)

        // 1.5f rounds to 2, so the root becomes twice the outer circle: a 100x100 circle gives
        // 200x200.
        val sizeDelta = scaleUpSize.roundToInt()

        val width = binding.circleOuter.width * sizeDelta
        val height = binding.circleOuter.height * sizeDelta

        with(binding.root) {
            // check root size where its changed
            if(this.width != width && this.height != height){
                val params = layoutParams
                params.width = width
                params.height = height

                requestLayout()
            }
        }
    }

    fun showAnimate() {

        val zoomOut1 = ObjectAnimator.ofFloat(binding.circleOuter, "scaleX", 1.5f,1f)
        val zoomOut2 = ObjectAnimator.ofFloat(binding.circleOuter, "scaleY", 1.5f,1f)
        val zoomIn1 = ObjectAnimator.ofFloat(binding.circleInner, "scaleY", 0.5f, 1f)
        val zoomIn2 = ObjectAnimator.ofFloat(binding.circleInner, "scaleX", 0.5f, 1f)

        AnimatorSet().apply {
            playTogether(zoomOut1, zoomOut2, zoomIn1, zoomIn2)

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    // This visibility is the widget's own, so a hidden focus view reappears as the
                    // animation begins.
                    visibility = VISIBLE
                }
                override fun onAnimationEnd(animator: Animator) {}
                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            })

            // The duration applies to all four animators in the set.
            duration = 350L

            start()
        }
    }
    fun hide(){
        visibility = GONE
    }
}
