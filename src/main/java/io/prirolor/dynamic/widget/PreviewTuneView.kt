/*
 * Tab bar of tune categories that keeps two states on its buttons. isSelected marks the one
 * current tune on both its button and label, while isActivated marks the tunes passed to
 * setActiveTunes. A click goes through selectTune, which moves the selection, stores the type and
 * notifies the single registered listener. enablePlayerMode pins the bar to the Auto tune.
 */
package io.prirolor.dynamic.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.children
import io.prirolor.dynamic.databinding.WidgetPreviewTuneBinding
import io.prirolor.dynamic.model.TuneType

class PreviewTuneView(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val inflater by lazy { LayoutInflater.from(context) }
    private val binding = WidgetPreviewTuneBinding.inflate(inflater, this, true)

    /**
     * Starts as AUTO to match the Auto button and label that setupView marks selected. Only
     * selectTune writes it.
     */
    private var tuneType = TuneType.AUTO
        get() = field
        private set(value) {
            field = value
        }

    init {
        setupView()
        setupEditorPreview()
    }

    private fun setupView() = with(binding) {
        btnTuneAuto.isSelected = true
        btnTuneAutoLabel.isSelected = true

        btnTuneAuto.setOnClickListener { selectTune(TuneType.AUTO) }
        btnTuneTools.setOnClickListener { selectTune(TuneType.TOOLS) }
        btnTuneBeautify.setOnClickListener { selectTune(TuneType.BEAUTIFY) }
        btnTuneLooks.setOnClickListener { selectTune(TuneType.LOOKS) }
        btnTuneFinishing.setOnClickListener { selectTune(TuneType.FINISH) }
    }

    private fun setupEditorPreview() {
        // Only the layout preview gets these sample activated states. At runtime, activation comes
        // from setActiveTunes.
        if (isInEditMode) {
            binding.root.children.forEach { it.isActivated = false }
            binding.btnTuneAuto.isActivated = true
            binding.btnTuneTools.isActivated = true
        }
    }

    fun setActiveTunes(list: List<TuneType>) {
        // Clears every direct child first, so a tune left out of the list ends up inactive and an
        // empty list deactivates all.
        binding.root.children.forEach { it.isActivated = false }
        list.forEach { activateType(it) }
    }

    fun selectTune(type: TuneType) {
        // Selecting the current tune again does nothing, so the listener fires only on a real
        // change.
        if (type != tuneType) {
            binding.root.children.forEach { it.isSelected = false }
            when(type) {
                TuneType.AUTO -> {
                    binding.btnTuneAuto.isSelected = true
                    binding.btnTuneAutoLabel.isSelected = true
                }
                TuneType.TOOLS -> {
                    binding.btnTuneTools.isSelected = true
                    binding.btnTuneToolsLabel.isSelected = true
                }
                TuneType.BEAUTIFY -> {
                    binding.btnTuneBeautify.isSelected = true
                    binding.btnTuneBeautifyLabel.isSelected = true
                }
                TuneType.LOOKS -> {
                    binding.btnTuneLooks.isSelected = true
                    binding.btnTuneLooksLabel.isSelected = true
                }
                TuneType.FINISH -> {
                    binding.btnTuneFinishing.isSelected = true
                    binding.btnTuneFinishingLabel.isSelected = true
                }
                else -> {}
            }
            // Stored before the listener runs, so getSelectedTune called inside the callback
            // already returns the new type.
            tuneType = type
            selectTypeListener?.invoke(tuneType)
        }
    }

    fun getSelectedTune(): TuneType {
        return tuneType
    }

    /**
     * Holds one listener, and a later onTypeSelected call replaces it. With none set, selection
     * changes go unreported.
     */
    private var selectTypeListener: ((TuneType)->Unit)? = null
    fun onTypeSelected(listener: (TuneType)->Unit) {
        selectTypeListener = listener
    }

    fun enablePlayerMode() {
        // Removing Auto's click listener and disabling the other buttons stops taps from changing
        // the selection. The labels are left as they are.
        binding.btnTuneAuto.setOnClickListener(null)
        binding.btnTuneAuto.isActivated = true
        binding.btnTuneTools.isEnabled = false
        binding.btnTuneBeautify.isEnabled = false
        binding.btnTuneLooks.isEnabled = false
        binding.btnTuneFinishing.isEnabled = false
    }

    private fun activateType(type: TuneType) {
        when(type) {
            TuneType.AUTO -> binding.btnTuneAuto.isActivated = true
            TuneType.TOOLS -> binding.btnTuneTools.isActivated = true
            TuneType.BEAUTIFY -> binding.btnTuneBeautify.isActivated = true
            TuneType.LOOKS -> binding.btnTuneLooks.isActivated = true
            TuneType.FINISH -> binding.btnTuneFinishing.isActivated = true
            else -> {}
        }
    }
}
