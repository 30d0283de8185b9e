/*
 * Binds a BatchViewModel as a one-argument function over Param; each call casts the stored
 * receiver back and passes the param to selectBeautifyParam.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.pfc.params.Param
import kotlin.jvm.internal.FunctionReferenceImpl

private class BeautifySelectParamListener(beautifyViewModel: BatchViewModel) :
    (Param) -> Any?,
    FunctionReferenceImpl(
        1,
        beautifyViewModel,
        BatchViewModel::class.java,
        "selectBeautifyParam",
        "selectBeautifyParam(Lio/prirolor/dynamic/pfc/params/Param;)V",
        0
    ) {

    override fun invoke(param: Param) {
        (receiver as BatchViewModel).selectBeautifyParam(param)
    }
}
