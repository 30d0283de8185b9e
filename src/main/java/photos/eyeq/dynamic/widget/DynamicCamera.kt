/*
 * Camera card that wraps the inflated cameraPreview and puts its own overlays on top of it. Most
 * setters pass straight through to the preview, and a few also start an overlay animation first.
 * When the preview reports its last frame through the mockup listener, the frame goes to a single
 * background thread, can be changed by cameraListener, and is then shown as a still image on the
 * UI thread until the preview asks for it to be cleared. The isFrameMocked flag pairs each apply
 * with a clear. Call release to end the preview and stop the worker thread.
 */
package photos.eyeq.dynamic.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CameraManager
import android.util.AttributeSet
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.google.android.material.card.MaterialCardView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import photos.eyeq.dynamic.CameraInfoListener
import photos.eyeq.dynamic.CameraListener
import photos.eyeq.dynamic.CameraMockupListener
import photos.eyeq.dynamic.DynamicListener
import photos.eyeq.dynamic.R
import photos.eyeq.dynamic.camera.AspectRatio
import photos.eyeq.dynamic.camera.LensFacing
import photos.eyeq.dynamic.databinding.WidgetCameraPreviewBinding
import photos.eyeq.dynamic.model.DynamicOutputs
import photos.eyeq.dynamic.model.ScreenRotation

internal class DynamicCamera(
    context: Context,
    attrs: AttributeSet? = null
) : MaterialCardView(context, attrs) {

    private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }
    private val binding = WidgetCameraPreviewBinding.inflate(inflater, this)
    /**
     * Set by applyMockup and reset by clearMockup, so each batch of apply requests between two
     * clears shows only its first frame.
     */
    private var isFrameMocked: Boolean = false

    /**
     * Runs the onMockFrame callback off the UI thread, one frame at a time and in arrival order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds the most recent fade-out, so a new mockup can cancel it before showing its image.
     */
    private var mockupFadeAnimator: Animator? = null

    internal var cameraListener: CameraListener? = null
    internal var aspectRatio: AspectRatio = AspectRatio.ASP_4x3

    init {
        setupCameraPreview()
    }

    private fun setupCameraPreview() {
        binding.cameraPreview.setMockupListener(object : CameraMockupListener {

            override fun onClearMockup() {
                clearMockup()
            }

            // Once release has shut down the executor, new frames are dropped, and a null frame is
            // ignored.
            override fun onApplyMockup(lastFrame: Bitmap?) {
                if (executor.isShutdown.not()) {
                    executor.execute {
                        lastFrame?.let(::applyMockup)
                    }
                }
            }

        })
    }

    fun setCameraManager(cameraManager: CameraManager) {
        binding.cameraPreview.setCameraManager(cameraManager)
    }

    fun setFps(fps: Int) {
        binding.cameraPreview.setFps(fps)
    }

    fun setDynamicListener(listener: DynamicListener) {
        binding.cameraPreview.setDynamicListener(listener)
    }

    fun setManualSize(size: Size) {
        binding.cameraPreview.setManualSize(size)
    }

    /**
     * Kept here as well as passed on, because applyMockup calls its onMockFrame and onAspectChange
     * methods.
     */
    fun setCameraListener(listener: CameraListener) {
        cameraListener = listener
        binding.cameraPreview.setCameraListener(listener)
    }

    fun setInfoListener(listener: CameraInfoListener) {
        binding.cameraPreview.setInfoListener(listener)
    }

    /**
     * Only a real change reaches the preview. Setting the current ratio again does nothing, and
     * applyMockup later reports whatever value is set at the time it runs.
     */
    fun setRatio(newRatio: AspectRatio) {
        if (aspectRatio != newRatio) {
            aspectRatio = newRatio
            binding.cameraPreview.switchAspectRatio()
        }
    }

    /**
     * The black overlay starts before the preview switches lenses, which covers the change of
     * camera.
     */
    fun setLensFacing(facing: LensFacing) {
        switchAnim()
        binding.cameraPreview.setLensFacing(facing)
    }

    fun setRotation(rotation: ScreenRotation) {
        binding.cameraPreview.setRotation(rotation)
    }

    fun stopRecord() {
        binding.cameraPreview.stopRecord()
    }

    fun startRecord(context: Context?, outputFile: String) {
        binding.cameraPreview.startRecord(context, outputFile)
    }

    fun setAutoSize(isAuto: Boolean, minFPS: Int) {
        binding.cameraPreview.setAutoSize(isAuto, minFPS)
    }

    fun setDynamicParams(outputs: DynamicOutputs?) {
        binding.cameraPreview.setDynamicParams(outputs)
    }

    /**
     * The white flash starts before the preview captures the frame, and callBack is handed to the
     * preview unchanged.
     */
    fun takePicture(callBack: (Bitmap) -> Unit) {
        captureAnim()
        binding.cameraPreview.takePicture(callBack)
    }


    /**
     * Runs on the executor thread, so onMockFrame is called off the UI thread, while all view
     * changes are posted to the UI thread. If onMockFrame is missing or returns null, the raw
     * frame is used.
     */
    private fun applyMockup(mockFrame: Bitmap) {
        Log.println(Log.ASSERT, DynamicCamera::class.simpleName, "applyMockup: ")
        if (isFrameMocked.not()) {
            isFrameMocked = true
            val finalBitmap = cameraListener?.onMockFrame(mockFrame) ?: mockFrame
            binding.root.post {
                // This cancel must come before the image is set. Cancelling a running animator
                // also fires its end listener, which hides the mockup view and clears its bitmap.
                mockupFadeAnimator?.cancel()
                binding.cameraPreviewMockup.setImageBitmap(finalBitmap)
                binding.cameraPreviewMockup.alpha = 1f
                binding.cameraPreviewMockup.isVisible = true
                // Waits 200 ms after the still image is shown before reporting the current aspect
                // ratio to cameraListener.
                binding.cameraPreviewMockup.postDelayed({
                    cameraListener?.onAspectChange(aspectRatio)
                }, 200)
            }
        }
    }

    /**
     * Resets the flag at once so the next frame can be mocked, and does the fade on the UI thread.
     * It returns whether post queued the block.
     */
    private fun clearMockup(): Boolean {
        Log.println(Log.ASSERT, DynamicCamera::class.simpleName, "clearMockup: ")
        isFrameMocked = false
        return binding.root.post {
            ObjectAnimator.ofFloat(binding.cameraPreviewMockup, "alpha", 1f, 0f).apply {
                duration = 300
            }.also { viewAnimator ->
                mockupFadeAnimator = viewAnimator
                viewAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}

                    // The view is hidden and its bitmap dropped only after the 300 ms fade. If
                    // applyMockup cancels the fade, the same listener also runs this.
                    override fun onAnimationEnd(animation: Animator) {
                        binding.cameraPreviewMockup.isGone = true
                        binding.cameraPreviewMockup.setImageBitmap(null)
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                })
                viewAnimator.start()
            }
        }
    }

    /**
     * Flashes a white overlay on and then off. Setting the duration on the AnimatorSet gives each
     * of its two animators 600 ms, so the flash lasts about 1200 ms, and the interpolator is
     * applied to each of them.
     */
    private fun captureAnim() {
        binding.cameraPreviewOverlay.background =
            AppCompatResources.getDrawable(context, R.drawable.preview_overlay_white)
        binding.cameraPreviewOverlay.alpha = 0f
        binding.cameraPreviewOverlay.isVisible = true
        val anim1 = ObjectAnimator.ofFloat(binding.cameraPreviewOverlay, "alpha", 0f, 1f)
        val anim2 = ObjectAnimator.ofFloat(binding.cameraPreviewOverlay, "alpha", 1f, 0f)
        AnimatorSet().apply {
            duration = 600
            playSequentially(anim1, anim2)
            interpolator = LinearOutSlowInInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    binding.cameraPreviewOverlay.isGone = true
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }.also { viewAnimator ->
            viewAnimator.start()
        }
    }

    /**
     * Same flash as captureAnim but black and at 800 ms per step, so it lasts about 1600 ms in
     * all.
     */
    private fun switchAnim() {
        binding.cameraPreviewOverlay.background =
            AppCompatResources.getDrawable(context, R.drawable.preview_overlay_black)
        binding.cameraPreviewOverlay.alpha = 0f
        binding.cameraPreviewOverlay.isVisible = true
        val anim1 = ObjectAnimator.ofFloat(binding.cameraPreviewOverlay, "alpha", 0f, 1f)
        val anim2 = ObjectAnimator.ofFloat(binding.cameraPreviewOverlay, "alpha", 1f, 0f)
        AnimatorSet().apply {
            duration = 800
            playSequentially(anim1, anim2)
            interpolator = LinearOutSlowInInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    binding.cameraPreviewOverlay.isGone = true
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }.also { viewAnimator ->
            viewAnimator.start()
        }
    }

    /**
     * shutdown lets tasks already queued finish, but any frame that arrives later is dropped by
     * the isShutdown check in onApplyMockup.
     */
    fun release() {
        Log.d(DynamicCamera::class.simpleName, "release: ")
        binding.cameraPreview.release()
        executor.shutdown()
    }
}
