/*
 * Hosts an inflated preview and overlay and keeps them in step. Aspect-ratio changes from the
 * preview become the overlay's target ratio. Crop-rect updates and scale gestures from the overlay
 * are passed on to the preview. Styled attributes are read once at construction and given to both
 * children. Rotation, zoom, flip, reset, aspect-ratio and crop calls all delegate to the preview.
 */
package photos.eyeq.xcrop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.FrameLayout
import photos.eyeq.xcrop.callback.CropBoundsChangeListener
import photos.eyeq.xcrop.callback.OverlayViewChangeListener
import photos.eyeq.xcrop.databinding.CropXImageViewBinding

class CropImageView(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val inflater by lazy { LayoutInflater.from(context) }
    /**
     * Inflated with this view as parent during property initialization, which runs before the init
     * block, so setupView can already use it.
     */
    private val binding = CropXImageViewBinding.inflate(inflater, this)

    var cropRect: RectF
        get() = binding.overlay.cropRect
        set(value) {
            binding.overlay.cropRect = value
        }

    init {
        setupView(attrs)
    }

    private fun setupView(attrs: AttributeSet?) {
        val binding = binding
        // Preview and overlay both read the same TypedArray, which is recycled right after, so
        // neither child may keep a reference to it.
        val array = context.obtainStyledAttributes(attrs, R.styleable.CropImageView)
        binding.preview.setupStyledAttributes(array)
        binding.overlay.setupStyledAttributes(array)
        array.recycle()
        setupListeners()
    }

    private fun setupListeners() {
        val binding = binding
        binding.preview.setCropBoundsChangeListener(object : CropBoundsChangeListener {
            override fun onCropAspectRatioChanged(cropRatio: Float) {
                Log.v("CropImageView", "onCropAspectRatioChanged: cropRatio:" + cropRatio)
                binding.overlay.setTargetAspectRatio(cropRatio)
            }
        })
        binding.overlay.setOverlayViewChangeListener(object : OverlayViewChangeListener {
            override fun onCropRectUpdated(cropRect: RectF) {
                Log.v("CropImageView", "onCropRectUpdated: cropRect:" + cropRect)
                binding.preview.setCropRect(cropRect)
            }

            // Scale gestures detected on the overlay are applied to the preview around the given
            // point.
            override fun onScaleChange(scale: Float, pointX: Float, pointY: Float) {
                binding.preview.postScale(scale, pointX, pointY)
            }
        })
    }

    fun setBitmap(bitmap: Bitmap) {
        binding.preview.setImageBitmap(bitmap)
    }

    fun rotateTo(angle: Float) {
        binding.preview.rotateTo(angle)
    }

    /**
     * Unlike rotateTo and rotate, this variant first cancels the preview's animations and
     * afterwards calls wrapImage(true).
     */
    fun rotateBy(angle: Float){
        val binding = binding
        binding.preview.cancelAllAnimations()
        binding.preview.rotateBy(angle)
        binding.preview.wrapImage(true)
    }

    fun rotate(angle: Float) {
        binding.preview.rotate(angle)
    }

    fun zoomIn() {
        binding.preview.zoom(1.15f)
    }

    fun zoomOut() {
        binding.preview.zoom(0.85f)
    }

    fun reset() {
        binding.preview.reset()
    }

    val imageAngle: Float
        get() = binding.preview.currentAngle

    fun flipHorizontally() {
        binding.preview.flipHorizontally()
    }

    fun flipAspectVertical() {
        binding.preview.flipAspectVertical()
    }

    fun flipAspectHorizontal() {
        binding.preview.flipAspectHorizontal()
    }

    fun setAspectRatio(width: Int, height: Int): Boolean {
        val binding = binding
        // For 16 by 9 this gives about 1.78. For 0 by 0 it gives NaN, which becomes 0. A non-zero
        // width over 0 gives infinity, which is passed on unchanged.
        var aspectRatio = width / height.toFloat()
        if (aspectRatio.isNaN()) {
            aspectRatio = 0f
        }
        // Posting defers the call until the preview's message queue runs it; the returned value
        // only says whether the runnable was queued.
        return binding.preview.post { binding.preview.setAspectRatio(aspectRatio) }
    }

    /**
     * Must be called from a coroutine; returns whatever the preview's crop produces, which may be
     * null.
     */
    suspend fun getCroppedImage(): Bitmap? {
        return binding.preview.crop()
    }

}
