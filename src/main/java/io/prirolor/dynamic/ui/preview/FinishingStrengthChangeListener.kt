/*
 * Binds a BatchViewModel as an Int function; each strength value goes unchanged to
 * setFinishingParamStrength on the stored receiver.
 */
package io.prirolor.dynamic.ui.preview

import kotlin.jvm.internal.FunctionReferenceImpl

private class FinishingStrengthChangeListener(finishingViewModel: BatchViewModel) :
    (Int) -> Any?,
    FunctionReferenceImpl(
        1,
        finishingViewModel,
        BatchViewModel::class.java,
        "setFinishingParamStrength",
        "setFinishingParamStrength(I)V",
        0
    ) {

    override fun invoke(strength: Int) {
        (receiver as BatchViewModel).setFinishingParamStrength(strength)
    }
}
