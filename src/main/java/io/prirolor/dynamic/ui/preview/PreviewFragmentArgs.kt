/*
 * Carries an array of ItemMedia as the single required "items" argument and converts it to and
 * from a Bundle or a SavedStateHandle under that key. The to* methods store the array as it is.
 * The from* factories read it back, cast every element to ItemMedia and build a new array from
 * them. They throw IllegalArgumentException when the key is absent or when its value is null.
 * hashCode and toString work from the array's contents.
 */
package io.prirolor.dynamic.ui.preview

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import io.prirolor.dynamic.model.ItemMedia
import kotlin.jvm.JvmStatic

@SuppressWarnings("UNCHECKED_CAST","DEPRECATION","UNCHECKED_CAST")
data class PreviewFragmentArgs constructor(val items: Array<ItemMedia>): NavArgs {
    @SuppressWarnings("UNCHECKED_CAST","DEPRECATION","UNCHECKED_CAST")
    fun toBundle(): Bundle {
        return Bundle().apply Bundle@{
            // The array goes in as a Parcelable array; fromBundle never returns this instance and
            // always builds a fresh array from what it reads.
            this@Bundle.putParcelableArray("items",	this@PreviewFragmentArgs.items)
        }
    }

    @SuppressWarnings("UNCHECKED_CAST","DEPRECATION","UNCHECKED_CAST")
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("items", this.items)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is PreviewFragmentArgs) return false
        // Arrays are compared by reference here.
        if(items != other.items) return false
        return true
    }

    override fun hashCode(): Int {
        // Built from contents in order, so two distinct arrays holding the same items in the same
        // order hash alike.
        return items.contentHashCode()
    }

    override fun toString(): String {
        return "PreviewFragmentArgs(items=" + items.contentToString() + ")"
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PreviewFragmentArgs {
            // The class loader is set before any read so that the Bundle can recreate ItemMedia
            // elements when it unparcels them.
            bundle.setClassLoader(PreviewFragmentArgs::class.java.getClassLoader())
            val result: PreviewFragmentArgs
            // A missing key and a present but null value are checked separately, and each throws
            // with its own message.
            if(bundle.containsKey("items")) {
                val parcelables: Array<Parcelable>? = bundle.getParcelableArray("items")
                if(parcelables != null) {
                    // Each element is cast one by one, so a stored entry that is not ItemMedia
                    // ends in ClassCastException; two stored items give a two-element array.
                    result = PreviewFragmentArgs(parcelables.map { it as ItemMedia }.toTypedArray())
                } else {
                    throw IllegalArgumentException("Argument \"items\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"items\" is missing and does not have an android:defaultValue")
            }

            return result
        }
        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): PreviewFragmentArgs {
            val result: PreviewFragmentArgs
            if(savedStateHandle.contains("items")) {
                // Reads back whatever toSavedStateHandle stored under "items" and checks it the
                // same way as fromBundle.
                val parcelables: Array<Parcelable>? = savedStateHandle.get("items")
                if(parcelables != null) {
                    result = PreviewFragmentArgs(parcelables.map { it as ItemMedia }.toTypedArray())
                } else {
                    throw IllegalArgumentException("Argument \"items\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"items\" is missing and does not have an android:defaultValue")
            }

            return result
        }
    }
}
