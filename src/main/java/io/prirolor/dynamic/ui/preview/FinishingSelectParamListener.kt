/*
 * Binds a BatchViewModel as a one-argument function over ParamItem; each call casts the stored
 * receiver back and hands the item to selectFinishingParam.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.pfc.params.ParamItem
import kotlin.jvm.internal.FunctionReferenceImpl

private class FinishingSelectParamListener(beautifyViewModel: BatchViewModel) :
    (ParamItem) -> Any?,
    FunctionReferenceImpl(
        1,
        beautifyViewModel,
        BatchViewModel::class.java,
        "selectFinishingParam",
        "selectFinishingParam(Lio/prirolor/dynamic/pfc/params/ParamItem;)V",
        0
    ) {

    override fun invoke(param: ParamItem) {
        (receiver as BatchViewModel).selectFinishingParam(param)
    }
}
