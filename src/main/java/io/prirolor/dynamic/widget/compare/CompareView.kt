/*
 * Shows the stock image clipped to a slider-controlled fraction of its width while the modified
 * image stays fully drawn, and a guideline marks the split. Construction reads both image
 * resources, both labels and the starting level from XML attributes, decodes the bitmaps and wires
 * the slider. After a delay it scales the bitmaps to the view's size and wraps them in horizontal
 * ClipDrawables. From then on the slider listener drives the stock clip level and the guideline
 * from a level in the 0 to 100 range. In layout preview, nothing is decoded and the raw drawables
 * are shown directly.
 */
package io.prirolor.dynamic.widget.compare

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.content.res.getDrawableOrThrow
import androidx.core.content.res.getResourceIdOrThrow
import io.prirolor.dynamic.R
import io.prirolor.dynamic.databinding.WidgetCompareBinding
import io.prirolor.dynamic.utils.ktx.scaleCrop
import kotlin.math.roundToInt
import photos.eyeq.dynamic.ktx.size

class CompareView(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }
    private val binding: WidgetCompareBinding = WidgetCompareBinding.inflate(inflater, this, true)

    /**
     * Starting split in percent, used when the level attribute is absent; 50 clips the stock image
     * to half its width.
     */
    private val defaultLevel = 50f

    private lateinit var modBitmap: Bitmap
    private lateinit var modImage: ClipDrawable

    private lateinit var stockBitmap: Bitmap
    private lateinit var stockImage: ClipDrawable

    /**
     * Full ClipDrawable level, which draws the whole image; a 0 to 100 level maps onto it by
     * multiplying by 100, so 50 becomes 5000.
     */
    private val maxLevel = 10000
    private var level = defaultLevel

    /**
     * Only one listener is held, and onUserTouch replaces it; it fires only for slider changes
     * made by the user.
     */
    private var touchListener: (() -> Unit)? = null

    init {
        // In edit mode nothing is decoded or posted, so the lateinit bitmaps stay unset and the
        // slider listener is never attached.
        if (isInEditMode) setupPreview(context, attrs)
        else {
            setupResources(context, attrs)
            setupView()

            // Scale the bitmaps once the view has been laid out and has its final size
            binding.root.postDelayed({ scaleImages() }, 140)
        }
    }

    private fun setupPreview(context: Context, attrs: AttributeSet?) = with(binding) {

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompareView, 0, 0)

        // Both image attributes are required; a missing one throws here.
        val stockSrc = typedArray.getDrawableOrThrow(R.styleable.CompareView_stockImgSrc)
        val modSrc = typedArray.getDrawableOrThrow(R.styleable.CompareView_modImgSrc)
        stockLabel.text = typedArray.getString(R.styleable.CompareView_stockImgLabel)
        modLabel.text = typedArray.getString(R.styleable.CompareView_modImgLabel)
        level = typedArray.getFloat(R.styleable.CompareView_level, defaultLevel)

        typedArray.recycle()

        modImage = ClipDrawable(modSrc, Gravity.START, ClipDrawable.HORIZONTAL)
        stockImage = ClipDrawable(stockSrc, Gravity.START, ClipDrawable.HORIZONTAL)

        modImage.level = maxLevel
        // The preview level is not range-checked; 50 gives 5000, which clips the stock image at
        // its midpoint.
        stockImage.level = (level * 100).roundToInt()

        modPreview.setImageDrawable(modImage)
        stockPreview.setImageDrawable(stockImage)

        compareGuide.setGuidelinePercent(level / 100f)
    }

    private fun setupView() = with(binding) {

        binding.compareSlider.addOnChangeListener { _, newLevel, fromUser ->

            // The slider may fire before the scaled images have been created
            if (::stockImage.isInitialized) {
                // Slider values become ClipDrawable levels, so 37.5 becomes 3750 after truncation.
                stockImage.level = (100 * newLevel).toInt()
                compareGuide.setGuidelinePercent(newLevel / 100f)
            }

            if (fromUser) touchListener?.invoke()
        }
    }

    private fun setupResources(context: Context, attrs: AttributeSet?) = with(binding) {

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompareView, 0, 0)

        val stockSrc = typedArray.getResourceIdOrThrow(R.styleable.CompareView_stockImgSrc)
        val modSrc = typedArray.getResourceIdOrThrow(R.styleable.CompareView_modImgSrc)
        stockLabel.text = typedArray.getString(R.styleable.CompareView_stockImgLabel)
        modLabel.text = typedArray.getString(R.styleable.CompareView_modImgLabel)
        level = typedArray.getFloat(R.styleable.CompareView_level, defaultLevel)

        typedArray.recycle()

        // A level outside 0 to 100 throws IllegalArgumentException while the view is being
        // inflated.
        require(level in 0f..100f) { "Level must be in range from 0 to 100" }
        require(stockSrc != -1 && modSrc != -1)

        // The full-size decodes are kept in fields so scaleImages can crop them once the size is
        // known.
        stockBitmap = BitmapFactory.decodeResource(context.resources, stockSrc)
        modBitmap = BitmapFactory.decodeResource(context.resources, modSrc)
    }

    private fun scaleImages() = with(binding) {

        // The target size comes from the imported size extension on this view and is read when the
        // posted task runs.
        val imgSize = size

        val stockPreviewBitmap = stockBitmap.scaleCrop(imgSize)
        val modPreviewBitmap = modBitmap.scaleCrop(imgSize)

        val stockImgBitmapDrawable = BitmapDrawable(context.resources, stockPreviewBitmap)
        val modImgBitmapDrawable = BitmapDrawable(context.resources, modPreviewBitmap)

        modImage = ClipDrawable(modImgBitmapDrawable, Gravity.START, ClipDrawable.HORIZONTAL)
        stockImage = ClipDrawable(stockImgBitmapDrawable, Gravity.START, ClipDrawable.HORIZONTAL)

        modPreview.setImageDrawable(modImage)
        stockPreview.setImageDrawable(stockImage)

        // The modified image is always drawn in full; only the stock image's clip level follows
        // the slider.
        modImage.level = maxLevel

        // The stock clip and guideline are not set here; they follow from the slider's change
        // listener, which now finds stockImage initialized.
        compareSlider.value = level
    }

    fun setLevel(newLevel: Int) {

        // Values outside 0 to 100 and repeats of the current level are ignored. A call made before
        // the images are scaled still stores the level, which scaleImages later assigns to the
        // slider.
        if (newLevel in 0..100 && level != newLevel.toFloat()) {

            level = newLevel.toFloat()
            binding.compareSlider.value = level
        }
    }

    fun onUserTouch(listener: () -> Unit) {

        touchListener = listener
    }
}
