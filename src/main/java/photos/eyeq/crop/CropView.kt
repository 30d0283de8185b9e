/*
 * Hosts two child views from the inflated binding, matrix and overlay, and relays events between
 * them so neither calls the other directly. Matrix callbacks push the aspect ratio, the image rect
 * or corner points with rotation, and draw requests to the overlay. Overlay callbacks push the
 * initial and updated crop rect, plus scale and move gestures, back to the matrix. Each public
 * method forwards to one of the two children.
 */
package photos.eyeq.crop

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import photos.eyeq.crop.callback.MatrixListener
import photos.eyeq.crop.callback.OverlayListener
import photos.eyeq.crop.model.MatrixDrawable
import photos.eyeq.xcrop.databinding.CropViewBinding
import android.graphics.PointF
import android.graphics.RectF

class CropView(
    context: Context, attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val inflater by lazy { LayoutInflater.from(context) }
    private val binding = CropViewBinding.inflate(inflater, this)

    private var imageAspectRatio = 0f

    /**
     * Must stay below the binding property: Kotlin runs initializers in declaration order, so
     * moving this block up would reach binding before it is assigned.
     */
    init {
        setupListeners()
    }

    private fun setupListeners() {
        binding.matrix.setListener(object : MatrixListener {
            override fun onAspectRatioChanged(aspectRatio: Float) =
                binding.overlay.setAspectRatio(aspectRatio)

            override fun onImageRectChange(rect: RectF, rotation: Float) =
                binding.overlay.setImageRect(rect, rotation)

            override fun onImagePointsChange(points: FloatArray, rotation: Float) =
                binding.overlay.setImagePoints(points, rotation)

            override fun onDrawRec(rect: RectF) = binding.overlay.drawRect(rect)

            override fun onDrawPoints(array: FloatArray) = binding.overlay.drawPoints(array)
        })
        binding.overlay.setListener(object : OverlayListener {
            override fun onRectInit(rect: RectF) = binding.matrix.initCropRect(rect)

            override fun onRectUpdate(rect: RectF) = binding.matrix.updateCropRect(rect)

            override fun onScale(scale: Float, point: PointF) = binding.matrix.scale(scale, point)

            override fun onMove(point: PointF) = binding.matrix.move(point)
        })
    }

    /**
     * Wraps the bitmap in a MatrixDrawable and records its width-to-height ratio before handing it
     * to matrix; a 4000x3000 drawable gives 1.333.
     */
    fun setBitmap(bitmap: Bitmap) {
        MatrixDrawable(bitmap).let {
            imageAspectRatio = it.intrinsicWidth.toFloat() / it.intrinsicHeight
            binding.matrix.setImageDrawable(it)
        }
    }

    fun setAspectRatio(width: Int, height: Int) = binding.matrix.setAspectRatio(width, height)

    fun rotate(degree: Float) = binding.matrix.rotate(degree)

    fun showGrid(show: Boolean) = binding.overlay.setShowGrid(show)

    /**
     * Suspends, so callers need a coroutine; the nullable result comes straight from matrix.
     */
    suspend fun crop(): Bitmap? = binding.matrix.crop()
}
