/*
 * Resolves CreationExtras by preference: a non-null result from the optional producer first, then
 * the owner's default extras if it implements HasDefaultViewModelProviderFactory, and finally
 * CreationExtras.Empty.
 */
package io.prirolor.dynamic.ui.preview

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy
import kotlin.jvm.internal.Lambda

class PreviewFragmentSpecialInlinedViewModels4(private val extrasProducer: Function0<*>?,private val ownerDelegate: Lazy<ViewModelStoreOwner>): Lambda<CreationExtras>(0), Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        if (extrasProducer != null) {
            val result = extrasProducer()
            if (result != null) {
                // The producer's non-null result must be CreationExtras, or this cast throws.
                return result as CreationExtras
            }
        }
        val result = (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
        return result
    }
}
