/*
 * Carries the crop screen's one required string argument under the key "uri". toBundle and
 * toSavedStateHandle write it out, and the companion's fromBundle and fromSavedStateHandle read it
 * back, so the key must match on both sides. A missing key and a stored null both fail with
 * IllegalArgumentException, with different messages.
 */
package io.prirolor.dynamic.ui.crop

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class CropFragmentArgs(
  val uri: String
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("uri", this.uri)
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("uri", this.uri)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CropFragmentArgs {
      // The class loader is set before any read so that values unparcelled from the bundle resolve
      // against this app's classes.
      bundle.classLoader = CropFragmentArgs::class.java.classLoader
      val __uri : String?
      if (bundle.containsKey("uri")) {
        __uri = bundle.getString("uri")
        // The key can be present yet hold null, and that case is rejected just like a missing key.
        if (__uri == null) {
          throw IllegalArgumentException("Argument \"uri\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"uri\" is missing and does not have an android:defaultValue")
      }
      return CropFragmentArgs(__uri)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): CropFragmentArgs {
      val __uri : String?
      if (savedStateHandle.contains("uri")) {
        // The typed local fixes the generic get to String, so no cast appears here.
        __uri = savedStateHandle["uri"]
        if (__uri == null) {
          throw IllegalArgumentException("Argument \"uri\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"uri\" is missing and does not have an android:defaultValue")
      }
      return CropFragmentArgs(__uri)
    }
  }
}
