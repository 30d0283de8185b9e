/*
 * Carries the crop editor's required ItemMedia argument under the key "item", moving it into and
 * out of a Bundle or SavedStateHandle. CropXFragment obtains its instance through navArgs. Each
 * method checks by reflection whether the ItemMedia class is Parcelable, then Serializable, and
 * picks the matching storage; if it is neither, the method throws UnsupportedOperationException.
 * The readers also throw IllegalArgumentException when the key is missing or holds null.
 */
package io.prirolor.dynamic.ui.cropx

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import io.prirolor.dynamic.model.ItemMedia
import java.io.Serializable

data class CropXFragmentArgs(
  val item: ItemMedia
) : NavArgs {
  /**
   * The suppression covers the casts below, each of which runs only after the class check has
   * succeeded.
   */
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is tested first, so a type that implements both interfaces is stored as
    // Parcelable.
    if (Parcelable::class.java.isAssignableFrom(ItemMedia::class.java)) {
      result.putParcelable("item", this.item as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(ItemMedia::class.java)) {
      result.putSerializable("item", this.item as Serializable)
    } else {
      // The check is on the class, not the instance, so if it fails here it fails on every call.
      throw UnsupportedOperationException(ItemMedia::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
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
    fun fromBundle(bundle: Bundle): CropXFragmentArgs {
      // The loader is set first so that a parcelled ItemMedia can be rebuilt from the bundle.
      bundle.classLoader = CropXFragmentArgs::class.java.classLoader
      val __item : ItemMedia?
      if (bundle.containsKey("item")) {
        if (Parcelable::class.java.isAssignableFrom(ItemMedia::class.java) ||
            Serializable::class.java.isAssignableFrom(ItemMedia::class.java)) {
          // The cast to a nullable type lets a stored null reach the check below; a value of some
          // other type throws ClassCastException here.
          __item = bundle.get("item") as ItemMedia?
        } else {
          throw UnsupportedOperationException(ItemMedia::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A present key holding null is rejected with its own message, separate from the
        // missing-key case.
        if (__item == null) {
          throw IllegalArgumentException("Argument \"item\" is marked as " +
              "non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"item\" is missing and does " +
            "not have an android:defaultValue")
      }
      return CropXFragmentArgs(__item)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
        CropXFragmentArgs {
      val __item : ItemMedia?
      if (savedStateHandle.contains("item")) {
        // The same class check guards reading as guards writing, so both paths reject an
        // unsupported type.
        if (Parcelable::class.java.isAssignableFrom(ItemMedia::class.java) ||
            Serializable::class.java.isAssignableFrom(ItemMedia::class.java)) {
          __item = savedStateHandle["item"]
        } else {
          throw UnsupportedOperationException(ItemMedia::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__item == null) {
          throw IllegalArgumentException("Argument \"item\" is marked as non-null " +
              "but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"item\" is missing and does not " +
            "have an android:defaultValue")
      }
      return CropXFragmentArgs(__item)
    }
  }
}
