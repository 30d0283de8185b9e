/*
 * Binds a BatchViewModel as a no-argument function; each call casts the stored receiver back and
 * runs its onAdjustCancel.
 */
package io.prirolor.dynamic.ui.preview

import kotlin.jvm.internal.FunctionReferenceImpl

private class BeautifyAdjustCancelAction(beautifyViewModel: BatchViewModel) :
    () -> Any?,
    FunctionReferenceImpl(
        0,
        beautifyViewModel,
        BatchViewModel::class.java,
        "onAdjustCancel",
        "onAdjustCancel()V",
        0
    ) {

    override fun invoke() {
        (receiver as BatchViewModel).onAdjustCancel()
    }
}
