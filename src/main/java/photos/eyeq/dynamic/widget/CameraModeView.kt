/*
 * A camera/video switch made of two buttons. The labels come from styled attributes, and camera
 * starts as the activated button. A tap calls onToggle, which centres the chosen button in the
 * root, places the other beside it one margin away, and slides both over 200 ms. After the slide
 * it updates the activated states and notifies the listener. hide, show and setEnabled change only
 * the buttons' visibility.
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
import photos.eyeq.dynamic.R
import photos.eyeq.dynamic.databinding.WidgetCameraModeBinding

class CameraModeView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

  enum class CameraMode {
    CAMERA, VIDEO
  }

  private val inflater by lazy { LayoutInflater.from(context) }

  /**
   * Holds a single listener, replaced on each set. While it is null, toggles still animate.
   */
  private var modeListener: ((CameraMode) -> Unit)? = null

  private val binding = WidgetCameraModeBinding.inflate(inflater, this, true)

  /**
   * Resolved on first use in onToggle.
   */
  private val margin by lazy { resources.getDimensionPixelOffset(R.dimen.dimen_medium) }

  /**
   * Runs after the property initialisers above it, so binding is already inflated.
   */
  init {
    setupView(context, attrs)
  }

  private fun setupView(context: Context, attrs: AttributeSet?) {
    with(binding) {
      camera.isActivated = true
      video.isActivated = false

      camera.setOnClickListener {
        onToggle(CameraMode.CAMERA)
      }

      video.setOnClickListener {
        onToggle(CameraMode.VIDEO)
      }

      // getString returns null when the attribute is not set. The TypedArray must be recycled
      // after use.
      val a = context.obtainStyledAttributes(attrs, R.styleable.CameraModeView, 0, 0)

      camera.text = a.getString(R.styleable.CameraModeView_cameraLabel)
      video.text = a.getString(R.styleable.CameraModeView_videoLabel)

      a.recycle()
    }
  }

  fun setOnModeChangeListener(listener: (CameraMode) -> Unit) {
    this.modeListener = listener
  }

  fun hide() {
    binding.camera.visibility = View.GONE
    binding.video.visibility = View.GONE
  }

  fun show() {
    binding.camera.visibility = View.VISIBLE
    binding.video.visibility = View.VISIBLE
  }

  override fun setEnabled(enabled: Boolean) {
    with(binding) {
      // Disabling also hides both buttons, and enabling shows them again.
      super.setEnabled(enabled)
      camera.visibility = if (enabled) View.VISIBLE else View.GONE
      video.visibility = if (enabled) View.VISIBLE else View.GONE
    }
  }

  private fun onToggle(mode: CameraMode) {
    // Both target positions are measured from the horizontal centre of the root.
    val halfScreenCenterX = binding.root.width / 2f

    val targetVideoX = when (mode) {
      CameraMode.CAMERA -> {
        val halfCameraButtonWidth = binding.camera.width / 2f
        // With the camera centred, the video button sits to its right. For a 400 px root, a 100 px
        // camera button and a 16 px margin, the camera x is 150 and the video x is 266.
        halfScreenCenterX - halfCameraButtonWidth + binding.camera.width + margin
      }

      CameraMode.VIDEO -> {
        val halfVideoButtonWidth = binding.video.width / 2f
        // With the video button centred, for a 400 px root and a 120 px video button, the video x
        // is 140.
        halfScreenCenterX - halfVideoButtonWidth
      }
    }

    val targetCameraX = when (mode) {
      CameraMode.CAMERA -> {
        val halfCameraButtonWidth = binding.camera.width / 2f
        halfScreenCenterX - halfCameraButtonWidth
      }

      CameraMode.VIDEO -> {
        val halfVideoButtonWidth = binding.video.width / 2f
        // Puts the camera button's right edge one margin left of the video button. Continuing the
        // example, 200 - 60 - 16 - 100 = 24.
        halfScreenCenterX - halfVideoButtonWidth - margin - binding.camera.width
      }
    }

    // Starting from the current x means an interrupted slide continues from wherever the button
    // is. Tapping the active mode animates and notifies again.
    val animateCameraX = ObjectAnimator.ofFloat(binding.camera, "x", binding.camera.x, targetCameraX)
    val animateVideoX = ObjectAnimator.ofFloat(binding.video, "x", binding.video.x, targetVideoX)

    AnimatorSet().apply {
      playTogether(animateVideoX, animateCameraX)
      duration = 200
      addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }
        override fun onAnimationEnd(animation: Animator) {
          // The activated states and the listener change only once the slide ends.
          binding.camera.isActivated = mode == CameraMode.CAMERA
          binding.video.isActivated = mode == CameraMode.VIDEO
          modeListener?.invoke(mode)
        }
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {
        }
      })
      start()
    }
  }
}
