/*
 * First intro step. It animates a compare view's level back and forth until the user touches it,
 * marks step 0 on the step indicator, and moves on through action_info when next is pressed. The
 * animator is created in setupViews before the touch callback can pause it.
 */
package io.prirolor.dynamic.ui.intro

import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import io.prirolor.dynamic.core.BaseFragment
import io.prirolor.dynamic.databinding.FragmentIntroBinding
import io.prirolor.dynamic.ktx.navigate

class IntroFragment : BaseFragment<FragmentIntroBinding>() {

    private lateinit var animator: ValueAnimator

    override fun createBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): FragmentIntroBinding {
        return FragmentIntroBinding.inflate(inflater, container, false)
    }

    override fun setupViews() {
        // Runs first so the lateinit animator is assigned before any touch callback can read it.
        setupAnimator()
        binding.compareView.onUserTouch {
            // pause animator when user wants to interact
            animator.pause()
        }
        binding.stepLevel.select(0)
        binding.btnNext.setOnClickListener {
            val directions = IntroFragmentDirections.actionInfo()
            navigate(directions)
        }
    }

    override fun setupInsets() {
        // Pads the root's bottom and statusBarDim's top by the system bar sizes. Returning
        // CONSUMED keeps child views from getting the insets.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val navBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.root.setPadding(0, 0, 0, navBarInsets.bottom)

            binding.statusBarDim.setPadding(0, navBarInsets.top, 0, 0)
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun setupAnimator() {
        // Values rise from 0 to 101 over 2000 ms and then fall back, so one full cycle takes 4
        // seconds and repeats until paused.
        animator = ValueAnimator.ofInt(0, 101).apply {
            interpolator = AccelerateDecelerateInterpolator()
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            duration = 2000L
            addUpdateListener {
                val value = animatedValue as Int
                // When isFragmentAlive is false, the binding is not touched and the animator
                // pauses itself on that frame.
                if (isFragmentAlive) {
                    binding.compareView.setLevel(value)
                } else {
                    pause()
                }
            }
            start()
        }
    }
}
