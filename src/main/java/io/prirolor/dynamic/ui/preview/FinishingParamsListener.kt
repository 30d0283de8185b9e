/*
 * Forwards each emitted list of finishing parameters to the finish view.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.databinding.FragmentPreviewBinding
import io.prirolor.dynamic.pfc.params.ParamItem

internal class FinishingParamsListener(private val binding: FragmentPreviewBinding) :
    (List<ParamItem>?) -> Unit {

    override fun invoke(finishingParams: List<ParamItem>?) {
        // A null emission throws.
        binding.finishView.setParams(finishingParams!!)
    }
}
