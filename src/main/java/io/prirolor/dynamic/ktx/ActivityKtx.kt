/*
 * Activity helpers for finding a NavHostFragment's NavController and resolving color resources.
 */
package io.prirolor.dynamic.ktx

import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

fun AppCompatActivity.fetchNavController(@IdRes fragmentId: Int): NavController {
    // Throws IllegalArgumentException when no fragment has that id, and ClassCastException when
    // the fragment is another type.
    val fragment = supportFragmentManager.findFragmentById(fragmentId) as NavHostFragment?
    return requireNotNull(fragment).navController
}

fun AppCompatActivity.fetchColor(@ColorRes colorResId: Int): Int {
    return ContextCompat.getColor(this, colorResId)
}
