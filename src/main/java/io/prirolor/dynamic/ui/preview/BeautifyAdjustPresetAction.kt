/*
 * Binds a BatchViewModel as a no-argument function; each call casts the stored receiver back and
 * runs its onAdjustPreset.
 */
package io.prirolor.dynamic.ui.preview

import kotlin.jvm.internal.FunctionReferenceImpl

private class BeautifyAdjustPresetAction(beautifyViewModel: BatchViewModel) :
    () -> Any?,
    FunctionReferenceImpl(
        0,
        beautifyViewModel,
        BatchViewModel::class.java,
        "onAdjustPreset",
        "onAdjustPreset()V",
        0
    ) {

    override fun invoke() {
        (receiver as BatchViewModel).onAdjustPreset()
    }
}
