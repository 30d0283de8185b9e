package photos.eyeq.xcrop.view.anim

import android.os.SystemClock
import java.lang.ref.WeakReference
import kotlin.math.min
import photos.eyeq.xcrop.util.CubicEasing
import photos.eyeq.xcrop.view.ImageViewCrop

/**
 * Animates the image back over the crop bounds: the centre moves by (centerDiffX, centerDiffY)
 * eased out, and unless the move alone covers the crop the scale grows by deltaScale eased in/out
 * around the crop centre. Re-posts itself (one step a frame) until the duration ends or the image covers the crop.
 */
internal class WrapCropBoundsRunnable(
    view: ImageViewCrop,
    private val durationMs: Long,
    private val oldX: Float,
    private val oldY: Float,
    private val centerDiffX: Float,
    private val centerDiffY: Float,
    private val oldScale: Float,
    private val deltaScale: Float,
    private val willBeImageInBoundsAfterTranslate: Boolean,
) : Runnable {

    private val viewRef = WeakReference(view)
    private val startTime = SystemClock.uptimeMillis()

    override fun run() {
        val view = viewRef.get() ?: return

        val currentMs = min(durationMs, SystemClock.uptimeMillis() - startTime)

        val newX = CubicEasing.easeOut(currentMs, 0f, centerDiffX, durationMs)
        val newY = CubicEasing.easeOut(currentMs, 0f, centerDiffY, durationMs)
        val newScale = CubicEasing.easeInOut(currentMs, 0f, deltaScale, durationMs)

        if (currentMs < durationMs) {
            // Moves by what is still missing from the eased offset since the start.
            view.postTranslate(
                newX - (view.currentImageCenter[0] - oldX),
                newY - (view.currentImageCenter[1] - oldY)
            )
            if (!willBeImageInBoundsAfterTranslate) {
                view.zoomIn(oldScale + newScale, view.cropRect.centerX(), view.cropRect.centerY())
            }
            if (!view.isImageWrapCropBounds()) {
                view.postOnAnimation(this)
            }
        }
    }
}
