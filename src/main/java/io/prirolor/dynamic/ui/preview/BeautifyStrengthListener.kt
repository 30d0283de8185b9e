/*
 * Binds a BatchViewModel as an Int function; each strength value reaches setBeautifyParamStrength
 * on the stored receiver unchanged, with no clamping here.
 */
package io.prirolor.dynamic.ui.preview

import kotlin.jvm.internal.FunctionReferenceImpl

private class BeautifyStrengthListener(beautifyViewModel: BatchViewModel) :
    (Int) -> Any?,
    FunctionReferenceImpl(
        1,
        beautifyViewModel,
        BatchViewModel::class.java,
        "setBeautifyParamStrength",
        "setBeautifyParamStrength(I)V",
        0
    ) {

    override fun invoke(strength: Int) {
        (receiver as BatchViewModel).setBeautifyParamStrength(strength)
    }
}
