/*
 * Binds a PreviewFragment as a Boolean function, so each call forwards the hide flag to the
 * fragment's onHideTuneBar.
 */
package io.prirolor.dynamic.ui.preview

import kotlin.jvm.internal.FunctionReferenceImpl

private class BeautifyTuneBarListener(previewFragment: PreviewFragment) :
    FunctionReferenceImpl(
        1,
        previewFragment,
        PreviewFragment::class.java,
        "onHideTuneBar",
        "onHideTuneBar(Z)V",
        0
    ),
    (Boolean) -> Any? {

    override fun invoke(hide: Boolean) {
        (receiver as PreviewFragment).onHideTuneBar(hide)
    }
}
