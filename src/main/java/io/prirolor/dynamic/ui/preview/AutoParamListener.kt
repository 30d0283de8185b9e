/*
 * Pushes an emitted BatchParam into the auto view, applying the selected scene before the
 * strength.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.databinding.FragmentPreviewBinding
import io.prirolor.dynamic.pfc.model.BatchParam

internal class AutoParamListener(private val binding: FragmentPreviewBinding) : (BatchParam?) -> Unit {

    override fun invoke(param: BatchParam?) {
        // Null is ignored, so the auto view keeps its state.
        if (param == null) return

        binding.autoView.onSceneSelected(param.getSelectedScene())
        binding.autoView.setAiStrength(param.getUberStrength())
    }
}
