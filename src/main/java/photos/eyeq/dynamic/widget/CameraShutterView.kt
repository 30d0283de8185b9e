/*
 * A shutter button whose click meaning depends on the mode passed to setMode. In CAMERA mode a
 * click reports a capture and pulses the center. In VIDEO mode clicks alternate between the start
 * and stop record callbacks and mirror the recording flag into the activated state of root and
 * center. Mode changes animate the center's scale, and the recording flag is updated before each
 * callback.
 */
package photos.eyeq.dynamic.widget

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AnticipateInterpolator
import android.widget.FrameLayout
import photos.eyeq.dynamic.databinding.WidgetCameraShutterBinding

class CameraShutterView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
  private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }
  private val binding = WidgetCameraShutterBinding.inflate(inflater, this, true)
  private var shutterListener: Listener? = null
  private var currentMode: CameraModeView.CameraMode = CameraModeView.CameraMode.CAMERA
  private var isRecording = false

  init {
    setupView()
  }

  private fun setupView() {
    binding.root.setOnClickListener {
      when (currentMode) {
        CameraModeView.CameraMode.CAMERA -> onCapture()
        CameraModeView.CameraMode.VIDEO -> {
          if (isRecording) {
            isRecording = false
            shutterListener?.onStopRecord()
          } else {
            isRecording = true
            shutterListener?.onStartRecord()
          }
          onToggleRecordState()
        }
      }
    }
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    // Clicks are handled on binding.root, so disabling it is what stops shutter actions.
    binding.root.isEnabled = enabled
  }

  fun setShutterListener(listener: Listener) {
    this.shutterListener = listener
  }

  fun setMode(mode: CameraModeView.CameraMode) {
    this.currentMode = mode
    onToggleModeState()
    // Leaving VIDEO mode mid-recording clears the flag and the activated visuals but does not call
    // onStopRecord.
    if (isRecording && mode == CameraModeView.CameraMode.CAMERA) {
      isRecording = false
      onToggleRecordState()
    }
  }

  private fun onToggleModeState() = binding.apply {
    // The center is full size in CAMERA mode and half size in VIDEO mode, animated from its
    // current scale over 300 ms.
    val targetScale = if (currentMode == CameraModeView.CameraMode.CAMERA) 1f else 0.5f
    val scaleXAnim = ObjectAnimator.ofFloat(center, "scaleX", center.scaleX, targetScale)
    val scaleYAnim = ObjectAnimator.ofFloat(center, "scaleY", center.scaleY, targetScale)
    AnimatorSet().apply {
      playTogether(scaleXAnim, scaleYAnim)
      duration = 300
      start()
    }
  }

  private fun onToggleRecordState() = binding.apply {
    root.isActivated = isRecording
    center.isActivated = isRecording
  }

  private fun onCapture() = binding.apply {
    shutterListener?.onCapture()

    val scaleUpXAnim = ObjectAnimator.ofFloat(center, "scaleX", center.scaleX, 1.2f)
    val scaleUpYAnim = ObjectAnimator.ofFloat(center, "scaleY", center.scaleY, 1.2f)
    val scaleUpSet = AnimatorSet().apply {
      playTogether(scaleUpXAnim, scaleUpYAnim)
    }

    val scaleDownXAnim = ObjectAnimator.ofFloat(center, "scaleX", 1.2f, 1f)
    val scaleDownYAnim = ObjectAnimator.ofFloat(center, "scaleY", 1.2f, 1f)
    val scaleDownSet = AnimatorSet().apply {
      playTogether(scaleDownXAnim, scaleDownYAnim)
    }

    // The set's duration and interpolator apply to each child, so the scale-up and scale-down
    // phases take 300 ms each and finish back at scale 1.
    AnimatorSet().apply {
      playSequentially(scaleUpSet, scaleDownSet)
      duration = 300
      interpolator = AnticipateInterpolator()
      start()
    }
  }

  /**
   * Callbacks for shutter actions; with no listener set, clicks still change state and animate.
   */
  interface Listener {
    fun onCapture()
    fun onStartRecord()
    fun onStopRecord()
  }
}
