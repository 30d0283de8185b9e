/*
 * Zero-argument function returning the fragment it was constructed with, unchanged, on every call.
 */
package io.prirolor.dynamic.ui.preview

import androidx.fragment.app.Fragment
import kotlin.jvm.internal.Lambda

class PreviewFragmentSpecialInlinedViewModels6(private val fragment: Fragment): Lambda<Fragment>(0), Function0<Fragment> {
    override fun invoke(): Fragment {
        return fragment
    }
}
