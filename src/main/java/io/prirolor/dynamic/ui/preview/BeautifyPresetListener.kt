/*
 * Binds a BatchViewModel as a two-argument function that takes a preset and a View, and passes
 * both to setBeautifyPreset on the stored receiver.
 */
package io.prirolor.dynamic.ui.preview

import android.view.View
import io.prirolor.dynamic.pfc.params.BeautifyPreset
import kotlin.jvm.internal.FunctionReferenceImpl

private class BeautifyPresetListener(beautifyViewModel: BatchViewModel) :
    (BeautifyPreset, View) -> Any?,
    FunctionReferenceImpl(
        2,
        beautifyViewModel,
        BatchViewModel::class.java,
        "setBeautifyPreset",
        "setBeautifyPreset(Lio/prirolor/dynamic/pfc/params/BeautifyPreset;Landroid/view/View;)V",
        0
    ) {

    /**
     * The View is passed along exactly as received, with no changes made here.
     */
    override fun invoke(beautifyPreset: BeautifyPreset, v: View) {
        (receiver as BatchViewModel).setBeautifyPreset(beautifyPreset, v)
    }
}
