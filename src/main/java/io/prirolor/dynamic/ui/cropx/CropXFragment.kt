/*
 * Shows a crop editor for one media item passed through navigation. setupViews wires the aspect
 * chips, crop button, result preview and rotation slider, then loads the item's bitmap into the
 * crop view on the lifecycle scope. Cropping runs in a coroutine and shows its result over the
 * editor until tapped. prevRotation turns the slider's absolute angles into the relative turns the
 * crop view expects.
 */
package io.prirolor.dynamic.ui.cropx

import android.util.Size
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.google.android.material.slider.Slider
import io.prirolor.dynamic.core.BaseFragment
import io.prirolor.dynamic.databinding.FragmentCropXBinding
import io.prirolor.dynamic.ktx.loadBitmap
import kotlinx.coroutines.launch

class CropXFragment : BaseFragment<FragmentCropXBinding>() {

    /**
     * Last slider angle already applied to the crop view; each user change rotates by the
     * difference from it.
     */
    private var prevRotation = 0f

    private val safeArgs: CropXFragmentArgs by navArgs()

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentCropXBinding.inflate(inflater, container, false)

    override fun setupViews() {
        // The listeners are attached first, and the bitmap arrives later from a coroutine.
        setupControl()
        loadImage()
    }

    private fun loadImage() = lifecycleScope.launch {
        val uri = safeArgs.item.uri
        // If no bitmap can be loaded, the coroutine ends and the crop view is left without an
        // image.
        val bitmap = requireContext().loadBitmap(uri) ?: return@launch
        binding.cropView.setBitmap(bitmap)
    }

    private fun setupControl() = with(binding) {
        aspectGroup.setOnCheckedStateChangeListener { group, checkedIds ->
            if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
            val id = checkedIds.first()
            val aspect = when (id) {
                // The original chip and any unmatched id both map to 0 by 0.
                aspectOriginal.id -> Size(0, 0)
                aspectSquare.id -> Size(1, 1)
                aspect3x2.id -> Size(3, 2)
                aspect4x3.id -> Size(4, 3)
                aspect5x4.id -> Size(5, 4)
                aspect7x5.id -> Size(7, 5)
                aspect16x9.id -> Size(16, 9)
                aspect16x10.id -> Size(16, 10)
                else -> Size(0, 0)
            }
            cropView.setAspectRatio(aspect.width, aspect.height)
        }

        btnCrop.setOnClickListener {
            lifecycleScope.launch {
                val bitmap = cropView.crop()
                resultView.setImageBitmap(bitmap)
                // A null crop result hides the preview instead of showing an empty view.
                resultView.isVisible = bitmap != null
            }
        }
        // Tapping the result preview clears it; hidden, it leaves the crop view its touches.
        resultView.setOnClickListener {
            resultView.setImageDrawable(null)
            resultView.isVisible = false
        }
        rotateSlider.addOnChangeListener { slider, value, fromUser ->
            if (!fromUser) return@addOnChangeListener
            // The slider reports an absolute angle; the crop view rotates by the change since the last value
            val dif = if (value != 0f) value - prevRotation else 0f
            // For example, moving the slider from 10 to 25 gives dif 15 and stores 25 for the next
            // change.
            prevRotation = value
            cropView.rotate(dif)
        }
        rotateSlider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            // The grid shows only while a finger is on the slider.
            override fun onStartTrackingTouch(slider: Slider) = cropView.showGrid(true)
            override fun onStopTrackingTouch(slider: Slider) = cropView.showGrid(false)
        })
    }
}
