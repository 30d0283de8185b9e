/*
 * Holds the single required originalUri navigation argument and converts it to and from a Bundle
 * or a SavedStateHandle under the key "originalUri". Both readers throw IllegalArgumentException
 * when the key is missing or the value is null, so a destination opened without the argument fails
 * as soon as the argument is read.
 */
package io.prirolor.dynamic.ui.preview.scene

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class SceneSheetArgs(
    val originalUri: String
) : NavArgs {

    fun toBundle(): Bundle = with(this) {
        return Bundle().apply {
            putString("originalUri", originalUri)
        }
    }

    @Suppress("ThrowingExceptionsWithoutMessageOrCause")
    fun toSavedStateHandle(): SavedStateHandle = with(this) {
        return SavedStateHandle().apply {
            // Uses the same key that fromSavedStateHandle reads back.
            val map = mapOf("originalUri" to originalUri)
            map.forEach { (k, v) ->
                set(k, v)
            }
        }
    }

    
    companion object {

        @JvmStatic
        @Suppress("ThrowingExceptionsWithoutMessageOrCause")
        fun fromBundle(bundle: Bundle): SceneSheetArgs {
            // Sets the class loader so the bundle unparcels its contents with this app's classes.
            bundle.classLoader = SceneSheetArgs::class.java.classLoader
            // containsKey is checked separately from the null result. An absent key gets the
            // "missing" message, and a key present with a null value gets the "null value"
            // message.
            val originalUri : String = if (bundle.containsKey("originalUri")) {
                bundle.getString("originalUri")
                    ?: throw IllegalArgumentException("Argument \"originalUri\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"originalUri\" is missing and does not have an android:defaultValue")
            }
            return SceneSheetArgs(originalUri)
        }

        @JvmStatic
        @Suppress("ThrowingExceptionsWithoutMessageOrCause")
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): SceneSheetArgs {
            // Uses the same two-step check as fromBundle, so the two failures report different
            // messages.
            val originalUri : String = if (savedStateHandle.contains("originalUri")) {
                savedStateHandle["originalUri"]
                    ?: throw IllegalArgumentException("Argument \"originalUri\" is marked as non-null but was passed a null value")
            } else {
                throw IllegalArgumentException("Required argument \"originalUri\" is missing and does not have an android:defaultValue")
            }
            return SceneSheetArgs(originalUri)
        }
    }
}
