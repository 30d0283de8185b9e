/*
 * Forwards each emitted list of beautify parameters to the beautify view.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.databinding.FragmentPreviewBinding
import io.prirolor.dynamic.pfc.params.ParamItem

internal class BeautifyParamsListener(private val binding: FragmentPreviewBinding) :
    (List<ParamItem>?) -> Unit {

    override fun invoke(beautifyParams: List<ParamItem>?) {
        // A null emission throws a NullPointerException.
        binding.beautifyView.setParams(beautifyParams!!)
    }
}
