/*
 * Supplies the fragment's arguments Bundle on each call and throws IllegalStateException naming
 * the fragment when the arguments are null, rather than returning null.
 */
package io.prirolor.dynamic.ui.preview

import android.os.Bundle
import androidx.fragment.app.Fragment
import kotlin.jvm.internal.Lambda

class PreviewFragmentSpecialInlinedNavArgs1(private val fragment: Fragment): Lambda<Bundle>(0), Function0<Bundle> {
    override fun invoke(): Bundle {
        val result = fragment.getArguments()
        if (result != null) {
            return result
        }
        throw IllegalStateException(("Fragment " + fragment + " has null arguments"))
    }
}
