/*
 * Reads Parcelable values from a Bundle or Intent extras, using the class-checked overloads on
 * Android 13 (TIRAMISU) and later and the deprecated untyped ones before that.
 */
package io.prirolor.dynamic.ktx

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable

inline fun <reified T : Parcelable> Bundle.getData(key: String): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On this path a value stored under the key with a different class yields null, as does a
        // missing key.
        getParcelable(key, T::class.java)
    } else {
        @Suppress("DEPRECATION") getParcelable(key)
    }
}

inline fun <reified T : Parcelable> Intent.getDataExtraArray(key: String): ArrayList<T>? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        this.getParcelableArrayListExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION") this.getParcelableArrayListExtra<T>(key)
    }
}

inline fun <reified T : Parcelable> Intent.getDataExtra(key: String): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION") getParcelableExtra(key)
    }
}
