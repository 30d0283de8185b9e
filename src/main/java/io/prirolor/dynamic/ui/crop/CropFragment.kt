/*
 * Drives a crop screen that loads an image from the navigation URI argument into the cropX view
 * and lets the user rotate, flip and pick an aspect ratio and orientation. It then hands the
 * cropped bitmap and source URI to the view model and navigates back. setupViews wires everything
 * once; the bitmap loads asynchronously while the controls are already attached. imageSize and
 * orientation are shared state: the load sets them, the orientation buttons and reset change
 * orientation, and getAspect and setupAspectRatioButtons read them to pick chip labels and ratios.
 */
package io.prirolor.dynamic.ui.crop

import android.net.Uri
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.hilt.android.AndroidEntryPoint
import io.prirolor.dynamic.R
import io.prirolor.dynamic.core.BaseFragment
import io.prirolor.dynamic.databinding.DialogCropBinding
import io.prirolor.dynamic.databinding.FragmentCropBinding
import io.prirolor.dynamic.ktx.loadBitmap
import io.prirolor.dynamic.ktx.navigateUp
import io.prirolor.dynamic.ktx.orientation
import io.prirolor.dynamic.model.Orientation
import kotlinx.coroutines.launch
import photos.eyeq.dynamic.ktx.swap

@AndroidEntryPoint(BaseFragment::class)
class CropFragment : Hilt_CropFragment<FragmentCropBinding>() {

    companion object {
        private const val MAX_SIZE = 12.5f
    }

    val safeArgs by navArgs<CropFragmentArgs>()
    val viewModel by viewModels<CropViewModel>()

    /**
     * Stays 0x0 until the bitmap is decoded, so until then getAspect returns Size(0, 0) for the
     * original, free and unmatched chips.
     */
    private var imageSize = Size(0, 0)
    /**
     * Selected ratio orientation; it starts from the loaded image and is then changed by the
     * horizontal/vertical buttons and by reset.
     */
    private var orientation = Orientation.HORIZONTAL

    /**
     * Last absolute slider angle, kept so each slider change can be turned into a delta for cropX.
     */
    private var prevRotation = 0f

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentCropBinding.inflate(inflater, container, false)

    /**
     * The dialog is shown first; setupCropView only launches a coroutine, so controls and chip
     * listeners are attached before the bitmap exists.
     */
    override fun setupViews() = with(binding) {
        showDialog()

        setupCropView()
        setupControl()
        setupAspectRation()
    }

    private fun FragmentCropBinding.setupCropView() = lifecycleScope.launch {
        // A null decode ends the coroutine, leaving imageSize at 0x0 and cropX without a bitmap.
        val bitmap = requireContext().loadBitmap(Uri.parse(safeArgs.uri), MAX_SIZE) ?: return@launch
        imageSize = Size(bitmap.width, bitmap.height)
        orientation = imageSize.orientation

        // Labels are set only once the image orientation is known, so the chips match the image
        // before it is shown.
        setupAspectRatioButtons()

        cropX.setBitmap(bitmap)
    }

    private fun FragmentCropBinding.setupControl() {
        rotation.addOnChangeListener { _, value, _ ->
            val rotationText = "${value.toInt()}°"
            // The slider reports an absolute angle; the crop view expects the change since the last value
            val rotation = if (value != 0f) value - prevRotation else 0f
            // A value of 0 gives a zero delta and restarts tracking; e.g. 10 then 25 rotates by
            // 15, and a later reset to 0 rotates by 0, not -25.
            prevRotation = value

            rotationValue.text = rotationText

            cropX.rotate(rotation)
        }

        btnFlip.setOnClickListener {
            cropX.flipHorizontally()
        }

        btnRotate90.setOnClickListener {
            Log.v("CropFragment", "setupControl: btnRotate90")
            cropX.rotateBy(-90f)

            // Because a 0 value yields a zero delta in the slider listener, this clears the slider
            // without undoing the 90° turn.
            rotation.value = 0f
        }

        btnReset.setOnClickListener {
            Log.v("CropFragment", "setupControl: btnReset")
            cropX.reset()
            // cropX resets its own state first, then the slider, orientation, labels and chip
            // selection follow.
            reset()
        }

        btnCrop.setOnClickListener {
            Log.v("CropFragment", "setupControl: btnCrop")
            lifecycleScope.launch {
                // If cropping yields null the screen stays open and nothing reaches the view
                // model.
                val bitmap = cropX.getCroppedImage() ?: return@launch

                viewModel.onCropped(bitmap, Uri.parse(safeArgs.uri))

                // Navigation happens only after the view model has received the bitmap and URI.
                navigateUp()
            }
        }
    }

    private fun FragmentCropBinding.setupAspectRation() {
        aspectGroup.setOnCheckedStateChangeListener { _, checkedIds ->
            if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener

            val checkedId = checkedIds.first()

            val size = getAspect(checkedId)

            Log.d("CropFragment", "setupAspectRation: $size")

            cropX.setAspectRatio(size.width, size.height)

            // Only free and square disable the orientation buttons; original counts as custom
            // because getAspect swaps the image size when the orientation differs.
            val isCustom = checkedId != aspectFree.id && checkedId != aspectSquare.id

            btnAspectVertical.isEnabled = isCustom
            btnAspectHorizontal.isEnabled = isCustom
        }

        btnAspectHorizontal.setOnClickListener {
            orientation = Orientation.HORIZONTAL

            setupAspectRatioButtons()

            // The same chip is re-read so its ratio is recomputed in the new orientation.
            val size = getAspect(aspectGroup.checkedChipId)
            cropX.setAspectRatio(size.width, size.height)

            btnAspectHorizontal.isActivated = true
            btnAspectVertical.isActivated = false
        }

        btnAspectVertical.setOnClickListener {
            orientation = Orientation.VERTICAL

            setupAspectRatioButtons()

            val size = getAspect(aspectGroup.checkedChipId)
            cropX.setAspectRatio(size.width, size.height)

            btnAspectVertical.isActivated = true
            btnAspectHorizontal.isActivated = false
        }
    }

    /**
     * The when only sets labels and its value is not used; apply then marks the matching
     * orientation button active, whichever branch ran.
     */
    private fun FragmentCropBinding.setupAspectRatioButtons() = when (orientation) {
        Orientation.HORIZONTAL -> {
            aspect16x10.setText(R.string.aspect_16x10)
            aspect16x9.setText(R.string.aspect_16x9)
            aspect7x5.setText(R.string.aspect_7x5)
            aspect5x4.setText(R.string.aspect_5x4)
            aspect4x3.setText(R.string.aspect_4x3)
            aspect3x2.setText(R.string.aspect_3x2)
        }
        Orientation.VERTICAL -> {
            aspect16x10.setText(R.string.aspect_10x16)
            aspect16x9.setText(R.string.aspect_9x16)
            aspect7x5.setText(R.string.aspect_5x7)
            aspect5x4.setText(R.string.aspect_4x5)
            aspect4x3.setText(R.string.aspect_3x4)
            aspect3x2.setText(R.string.aspect_2x3)
        }
    }.apply {
        btnAspectHorizontal.isActivated = orientation == Orientation.HORIZONTAL
        btnAspectVertical.isActivated = orientation == Orientation.VERTICAL
    }


    private fun FragmentCropBinding.showDialog() {
        // The view model decides whether the intro dialog appears; only btnDismiss tells it so,
        // while btnCancel also leaves the screen.
        if (!viewModel.showDialog) return

        val dialogBinding = DialogCropBinding.inflate(layoutInflater)

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setView(dialogBinding.root)
            .show()

        dialogBinding.btnContinue.setOnClickListener {
            dialog.dismiss()
        }
        dialogBinding.btnDismiss.setOnClickListener {
            viewModel.onDismissDialog()
            dialog.dismiss()
        }
        dialogBinding.btnCancel.setOnClickListener {
            dialog.dismiss()
            navigateUp()
        }
    }

    /**
     * Maps a chip id to a width-by-height ratio in the current orientation; original, free and
     * unknown ids return the image size.
     */
    private fun FragmentCropBinding.getAspect(id: Int) = when (id) {
        aspectOriginal.id -> {
            imageSize
        }

        aspectFree.id -> {
            imageSize
        }

        aspectSquare.id -> {
            Size(1, 1)
        }

        aspect16x10.id -> {
            when (orientation) {
                Orientation.HORIZONTAL -> {
                    Size(16, 10)
                }

                Orientation.VERTICAL -> {
                    Size(10, 16)
                }
            }
        }

        aspect16x9.id -> {
            when (orientation) {
                Orientation.HORIZONTAL -> {
                    Size(16, 9)
                }

                Orientation.VERTICAL -> {
                    Size(9, 16)
                }
            }
        }

        aspect7x5.id -> {
            when (orientation) {
                Orientation.HORIZONTAL -> {
                    Size(7, 5)
                }

                Orientation.VERTICAL -> {
                    Size(5, 7)
                }
            }
        }

        aspect5x4.id -> {
            when (orientation) {
                Orientation.HORIZONTAL -> {
                    Size(5, 4)
                }

                Orientation.VERTICAL -> {
                    Size(4, 5)
                }
            }
        }

        aspect4x3.id -> {
            when (orientation) {
                Orientation.HORIZONTAL -> {
                    Size(4, 3)
                }

                Orientation.VERTICAL -> {
                    Size(3, 4)
                }
            }
        }

        aspect3x2.id -> {
            when (orientation) {
                Orientation.HORIZONTAL -> {
                    Size(3, 2)
                }

                Orientation.VERTICAL -> {
                    Size(2, 3)
                }
            }
        }

        else -> imageSize
    }.let { size ->
        // The image's own size follows the selected orientation
        if (size == imageSize && orientation != imageSize.orientation) {
            // Equality is by value, so this also applies to any fixed ratio that happens to equal
            // imageSize.
            size.swap()
        } else {
            size
        }
    }

    private fun FragmentCropBinding.reset() {
        rotation.value = 0f
        // The orientation and its chip labels go back to the image's before the ratio is reset.
        orientation = imageSize.orientation
        setupAspectRatioButtons()
        // If this changes the selection, the checked-state listener applies the original ratio to
        // cropX.
        aspectGroup.check(aspectOriginal.id)
    }
}
