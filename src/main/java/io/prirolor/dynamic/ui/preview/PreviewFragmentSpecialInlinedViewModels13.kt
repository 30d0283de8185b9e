/*
 * Returns the ViewModelStore of the owner held in the Lazy; the first call resolves the Lazy, and
 * later calls reuse that same owner.
 */
package io.prirolor.dynamic.ui.preview

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy
import kotlin.jvm.internal.Lambda

class PreviewFragmentSpecialInlinedViewModels13(private val ownerDelegate: Lazy<ViewModelStoreOwner>): Lambda<ViewModelStore>(0), Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        val result = ownerDelegate.value.viewModelStore
        return result
    }
}
