/*
 * Binds a BatchViewModel as a one-argument function over ParamGroup; each call casts the stored
 * receiver back and passes the group to setBeautifyGroup.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.pfc.params.ParamGroup
import kotlin.jvm.internal.FunctionReferenceImpl

private class BeautifyGroupListener(beautifyViewModel: BatchViewModel) :
    (ParamGroup) -> Any?,
    FunctionReferenceImpl(
        1,
        beautifyViewModel,
        BatchViewModel::class.java,
        "setBeautifyGroup",
        "setBeautifyGroup(Lio/prirolor/dynamic/pfc/params/ParamGroup;)V",
        0
    ) {

    override fun invoke(group: ParamGroup) {
        (receiver as BatchViewModel).setBeautifyGroup(group)
    }
}
