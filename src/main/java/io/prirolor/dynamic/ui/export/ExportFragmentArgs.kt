/*
 * Carries the ItemMedia array passed to the export screen, converting it to and from a Bundle or a
 * SavedStateHandle under the key "items". Both readers require the key and a non-null value and
 * throw IllegalArgumentException otherwise. They also cast each stored element back to ItemMedia.
 */
package io.prirolor.dynamic.ui.export

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import io.prirolor.dynamic.model.ItemMedia

public data class ExportFragmentArgs(
  public val items: Array<ItemMedia>,
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  public fun toBundle(): Bundle {
    val result = Bundle()
    // Stored as a parcelable array so fromBundle can read it back with getParcelableArray.
    result.putParcelableArray("items", this.items as Array<Parcelable>)
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    // The array goes into the handle as it is, with no conversion.
    result.set("items", this.items)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): ExportFragmentArgs {
      // The class loader is set so the bundle can unparcel the ItemMedia objects.
      bundle.classLoader = ExportFragmentArgs::class.java.classLoader
      val __items : Array<ItemMedia>?
      if (bundle.containsKey("items")) {
        // An element that is not ItemMedia causes a ClassCastException here.
        __items = bundle.getParcelableArray("items")?.map { it as ItemMedia }?.toTypedArray()
        // Covers a key that is present but holds null.
        if (__items == null) {
          throw IllegalArgumentException("Argument \"items\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"items\" is missing and does not have an android:defaultValue")
      }
      return ExportFragmentArgs(__items)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ExportFragmentArgs {
      val __items : Array<ItemMedia>?
      if (savedStateHandle.contains("items")) {
        // Read back as a Parcelable array, then each element is cast to ItemMedia.
        __items = savedStateHandle.get<Array<Parcelable>>("items")?.map { it as ItemMedia }?.toTypedArray()
        if (__items == null) {
          throw IllegalArgumentException("Argument \"items\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"items\" is missing and does not have an android:defaultValue")
      }
      return ExportFragmentArgs(__items)
    }
  }
}
