/*
 * Binds a PreviewFragment as a function over TuneType; each call casts the stored receiver back
 * and passes the selected type to onTuneSelected.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.model.TuneType
import kotlin.jvm.internal.FunctionReferenceImpl

private class ControlTuneSelectedListener(previewFragment: PreviewFragment) : (TuneType) -> Any?,
    FunctionReferenceImpl(
        1, previewFragment, PreviewFragment::class.java,
        "onTuneSelected", "onTuneSelected(Lio/prirolor/dynamic/model/TuneType;)V", 0
    ) {

    override fun invoke(tuneType: TuneType) {
        (receiver as PreviewFragment).onTuneSelected(tuneType)
    }
}
