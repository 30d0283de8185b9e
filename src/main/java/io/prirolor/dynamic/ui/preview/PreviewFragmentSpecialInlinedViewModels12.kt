/*
 * Calls the stored producer and casts its result to ViewModelStoreOwner; a result of any other
 * type fails that cast.
 */
package io.prirolor.dynamic.ui.preview

import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.internal.Lambda

class PreviewFragmentSpecialInlinedViewModels12(private val ownerProducer: Function0<*>): Lambda<ViewModelStoreOwner>(0), Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer() as ViewModelStoreOwner
    }
}
