/*
 * Converts the player screen's single required string argument, keyed "uri", between a typed value
 * and either a Bundle or a SavedStateHandle. toBundle and toSavedStateHandle write the value under
 * that key. fromBundle and fromSavedStateHandle read it back and throw IllegalArgumentException
 * when the key is absent or maps to null.
 */
package io.prirolor.dynamic.ui.player

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class PlayerFragmentArgs(
    val uri: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("uri", this.uri)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result["uri"] = this.uri
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PlayerFragmentArgs {
            // Bundle values are read with the class loader that defined this class.
            bundle.classLoader = PlayerFragmentArgs::class.java.classLoader
            val __uri : String?
            if (bundle.containsKey("uri")) {
                __uri = bundle.getString("uri")
                // A key that is present but holds null is rejected separately from a missing key,
                // with its own message.
                if (__uri == null) {
                    throw IllegalArgumentException("Argument \"uri\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"uri\" is missing and does not have an android:defaultValue")
            }
            return PlayerFragmentArgs(__uri)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): PlayerFragmentArgs {
            val __uri : String?
            if (savedStateHandle.contains("uri")) {
                // The stored value is read as a nullable String, so null is rejected on the next
                // line.
                __uri = savedStateHandle["uri"]
                if (__uri == null) {
                    throw IllegalArgumentException("Argument \"uri\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"uri\" is missing and does not have an android:defaultValue")
            }
            return PlayerFragmentArgs(__uri)
        }
    }
}
