package photos.eyeq.xcrop.view.anim

import android.os.SystemClock
import java.lang.ref.WeakReference
import kotlin.math.min
import photos.eyeq.xcrop.util.CubicEasing
import photos.eyeq.xcrop.view.ImageViewCrop

/**
 * Animates the scale from oldScale by deltaScale around (destX, destY), eased in/out, then wraps
 * the image back over the crop bounds.
 */
internal class ZoomImageToPosition(
    view: ImageViewCrop,
    private val durationMs: Long,
    private val oldScale: Float,
    private val deltaScale: Float,
    private val destX: Float,
    private val destY: Float,
) : Runnable {

    private val viewRef = WeakReference(view)
    private val startTime = SystemClock.uptimeMillis()

    override fun run() {
        val view = viewRef.get() ?: return

        val currentMs = min(durationMs, SystemClock.uptimeMillis() - startTime)
        val newScale = CubicEasing.easeInOut(currentMs, 0f, deltaScale, durationMs)

        if (currentMs < durationMs) {
            view.zoomIn(oldScale + newScale, destX, destY)
            view.postOnAnimation(this)
        } else {
            view.wrapImage(true)
        }
    }
}
