/*
 * Holds the single required item argument for the exp destination and converts it to and from a
 * Bundle and a SavedStateHandle. ItemMedia is stored under the key "item" as Parcelable when the
 * class implements Parcelable, and otherwise as Serializable. Every method throws
 * UnsupportedOperationException when it is neither. Both readers throw IllegalArgumentException
 * when the key is absent or holds null, so a successful read always yields a non-null item.
 */
package io.prirolor.dynamic.ui.exp

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import io.prirolor.dynamic.model.ItemMedia
import java.io.Serializable

data class ExpFragmentArgs(
    val item: ItemMedia,
) : NavArgs {

    fun toBundle(): Bundle {
        val result = Bundle()
        // The check is on the declared class, so the branch is the same for every instance.
        // Parcelable wins when both interfaces are implemented.
        if (Parcelable::class.java.isAssignableFrom(ItemMedia::class.java)) {
            result.putParcelable("item", this.item as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(ItemMedia::class.java)) {
            result.putSerializable("item", this.item as Serializable)
        } else {
            throw UnsupportedOperationException(ItemMedia::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    /**
     * Uses the same type order and key as toBundle, so fromSavedStateHandle reads back what this
     * writes.
     */
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        if (Parcelable::class.java.isAssignableFrom(ItemMedia::class.java)) {
            result.set("item", this.item as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(ItemMedia::class.java)) {
            result.set("item", this.item as Serializable)
        } else {
            throw UnsupportedOperationException(ItemMedia::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ExpFragmentArgs {
            // Setting the class loader first lets the bundle unparcel ItemMedia with the app's
            // classes.
            bundle.classLoader = ExpFragmentArgs::class.java.classLoader
            val __item : ItemMedia?
            if (bundle.containsKey("item")) {
                if (Parcelable::class.java.isAssignableFrom(ItemMedia::class.java) ||
                        Serializable::class.java.isAssignableFrom(ItemMedia::class.java)) {
                    // The cast to ItemMedia? throws ClassCastException if the key holds a value of
                    // another type.
                    __item = bundle.get("item") as ItemMedia?
                } else {
                    throw UnsupportedOperationException(ItemMedia::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null is rejected here, separately from a missing
                // key.
                if (__item == null) {
                    throw IllegalArgumentException("Argument \"item\" is marked as non-null but was passed a null value.")
                }
            } else {
                // A missing key fails with its own message, so the two failures can be told apart.
                throw IllegalArgumentException("Required argument \"item\" is missing and does not have an android:defaultValue")
            }
            return ExpFragmentArgs(__item)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ExpFragmentArgs {
            val __item : ItemMedia?
            if (savedStateHandle.contains("item")) {
                if (Parcelable::class.java.isAssignableFrom(ItemMedia::class.java) ||
                        Serializable::class.java.isAssignableFrom(ItemMedia::class.java)) {
                    __item = savedStateHandle.get<ItemMedia?>("item")
                } else {
                    throw UnsupportedOperationException(ItemMedia::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__item == null) {
                    throw IllegalArgumentException("Argument \"item\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"item\" is missing and does not have an android:defaultValue")
            }
            return ExpFragmentArgs(__item)
        }
    }
}
