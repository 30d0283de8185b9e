/*
 * Shows the auto-tune controls (a scene label, crop, sync and items buttons, and an AI strength
 * slider) inside this frame. Taps and slider moves go out through callbacks that the host
 * registers with the on* methods. Each callback slot holds one listener, and a later call replaces
 * it. State comes back in through the setters, and setAiStrength moves the slider through one
 * ValueAnimator kept in a field.
 */
package io.prirolor.dynamic.ui.preview.widgets.auto

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isVisible
import io.prirolor.dynamic.R
import io.prirolor.dynamic.databinding.WidgetTuneAutoBinding
import io.prirolor.dynamic.ktx.onValueChanged
import io.prirolor.dynamic.pfc.params.AiScene
import kotlin.math.abs
import kotlin.math.roundToInt

class AutoView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val inflater by lazy { LayoutInflater.from(context) }
    /**
     * Inflated with this view as parent and attached at once, so the controls exist before init
     * wires them.
     */
    private val binding = WidgetTuneAutoBinding.inflate(inflater, this, true)

    private var sceneListener: (() -> Unit)? = null
    private var cropListener: (() -> Unit)? = null
    private var syncListener: (() -> Unit)? = null
    private var itemsListener: (() -> Unit)? = null
    private var aiStrengthListener: ((Int) -> Unit)? = null
    /**
     * The last animation started by animateValue, and null until setAiStrength first changes the
     * value.
     */
    private var animator: ValueAnimator? = null

    init {
        setupView()
    }

    private fun setupView() = with(binding) {
        btnSceneLabel.setOnClickListener {
            sceneListener?.invoke()
        }

        btnCrop.setOnClickListener {
            cropListener?.invoke()
        }

        btnSync.setOnClickListener {
            syncListener?.invoke()
        }

        btnItems.setOnClickListener {
            itemsListener?.invoke()
        }

        // The slider value is truncated to Int before it reaches the strength callback.
        aiSlider.onValueChanged {
            aiStrengthListener?.invoke(it.toInt())
        }

        // The number label follows every value change, including the whole-number steps the
        // animator writes.
        aiSlider.addOnChangeListener { _, value, _ ->
            aiSliderValue.text = value.toInt().toString()
        }

        aiSlider.setCustomThumbDrawable(R.drawable.ic_thumb)
        aiSlider.setThumbRadiusResource(R.dimen.thumb_radius)
    }

    fun onSceneSelected(scene: AiScene) {
        // Line breaks in the scene name become spaces, so the label reads as one line.
        binding.btnSceneLabel.text = context.getString(scene.nameRes).replace("\n", " ")
    }

    fun onSelectScene(listener: () -> Unit) {
        this.sceneListener = listener
    }

    fun onAiStrengthChange(listener: (Int) -> Unit) {
        this.aiStrengthListener = listener
    }

    fun onCropAction(listener: () -> Unit) {
        this.cropListener = listener
    }

    fun onSyncAction(listener: () -> Unit) {
        this.syncListener = listener
    }

    fun onItemsAction(listener: () -> Unit) {
        this.itemsListener = listener
    }

    fun setAiStrength(strength: Int) {
        val value = strength.toFloat()
        // A running animation is ended first, so an older target can never finish after this one. A
        // finished one is left alone: end() would play it again to its old target.
        animator?.takeIf { it.isRunning }?.end()
        // This check runs after end(), so a running animation has already jumped to its target,
        // and a target equal to the slider's value starts nothing.
        if (binding.aiSlider.value != value) {
            animateValue(value)
        }
    }

    fun setIsBatch(isBatch: Boolean) = with(binding) {
        // Batch mode decides whether sync and items are shown at all, while enableBatch only
        // disables them and they stay visible.
        btnSync.isVisible = isBatch
        btnItems.isVisible = isBatch
    }

    fun enableBatch(enabled: Boolean) {
        binding.btnSync.isEnabled = enabled
        binding.btnItems.isEnabled = enabled
    }

    fun activateItems(activate: Boolean) {
        binding.btnItems.isActivated = activate
    }

    // Анимация изменения значения
    private fun animateValue(value: Float) {
        val current = binding.aiSlider.value
        val difference = abs(value.toInt() - current.toInt())
        // Ten milliseconds per unit of change, or five when the change is above 50: going from 20
        // to 100 gives 80 × 5 = 400 ms, and 0 to 30 gives 300 ms.
        val duration = difference.toLong() * if (difference > 50) 5 else 10

        animator = ValueAnimator.ofFloat(current, value).apply {
            this.duration = duration
            addUpdateListener { animation ->
                val animatedValue = (animation.animatedValue as Float).roundToInt().toFloat()
                // Frames are rounded to whole numbers and written only when they differ, so the
                // slider moves in steps of one and its change listeners fire once per step, not on
                // every frame.
                if (binding.aiSlider.value != animatedValue) {
                    binding.aiSlider.value = animatedValue
                }
            }
            start()
        }
    }
}
