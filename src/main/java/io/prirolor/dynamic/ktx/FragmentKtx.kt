/*
 * Extension helpers for fragments and views: navigation wrappers, resource and color lookups,
 * runtime-permission checks, error logging to Logcat and Crashlytics, a timestamp formatter and a
 * smooth scroller that centers its target. Most helpers read the fragment's context through
 * requireContext(), so they must run only while the fragment is attached. getDimenInPixel instead
 * falls back to a default.
 */
package io.prirolor.dynamic.ktx

import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.HashSet
import java.util.concurrent.Executor

/**
 * NavController throws IllegalArgumentException when the action or destination cannot be reached
 * from the current destination. That case is only logged and the call becomes a no-op. Other
 * exceptions, such as IllegalStateException when no NavController is found, still propagate.
 */
inline fun Fragment.navigate(directions: NavDirections) {
    try {
        findNavController().navigate(directions)
    } catch (exception: IllegalArgumentException) {
        Log.e("FragmentKtx", "navigate Exception:", exception)
    }
}

inline fun Fragment.navigate(directions: NavDirections, extras: FragmentNavigator.Extras) {
    try {
        findNavController().navigate(directions, extras)
    } catch (exception: IllegalArgumentException) {
        Log.e("FragmentKtx", "navigate Exception:", exception)
    }
}

inline fun Fragment.navigate(resId: Int) {
    try {
        findNavController().navigate(resId)
    } catch (exception: IllegalArgumentException) {
        Log.e("FragmentKtx", "navigate Exception:", exception)
    }
}

inline fun Fragment.navigate(resId: Int, navOptions: NavOptions) {
    try {
        // No arguments bundle is passed, so only the destination and navOptions apply.
        findNavController().navigate(resId, null, navOptions)
    } catch (exception: IllegalArgumentException) {
        Log.e("FragmentKtx", "navigate Exception:", exception)
    }
}

fun Fragment.navigate(resId: Int, args: Bundle, navOptions: NavOptions) {
    try {
        findNavController().navigate(resId, args, navOptions)
    } catch (exception: IllegalArgumentException) {
        Log.e("FragmentKtx", "navigate Exception:", exception)
    }
}

/**
 * The Boolean that navigateUp returns is discarded, so callers cannot tell whether anything was
 * popped.
 */
inline fun Fragment.navigateUp() {
    try {
        findNavController().navigateUp()
    } catch (exception: IllegalArgumentException) {
        Log.e("FragmentKtx", "navigateUp Exception:", exception)
    }
}

inline fun Fragment.updateNavigationBarColor(@ColorRes colorResId: Int) {
    // A null activity or window skips the update silently.
    activity?.window?.apply {
        navigationBarColor = fetchColor(colorResId)
    }
}

inline fun Fragment.fetchColor(@ColorRes colorResId: Int) = ContextCompat.getColor(requireContext(), colorResId)

inline fun Fragment.fetchDrawable(@DrawableRes drawableRes: Int) =
    ContextCompat.getDrawable(requireContext(), drawableRes)

inline val Fragment.mainExecutor: Executor
    inline get() = ContextCompat.getMainExecutor(requireContext())

/**
 * With no permissions passed, all() returns true.
 */
inline fun Fragment.hasPermissions(vararg permissions: String) =
    permissions.all { permission ->
        ContextCompat.checkSelfPermission(requireContext(), permission) == PERMISSION_GRANTED
    }

/**
 * With no permissions passed, any() returns false.
 */
inline fun Fragment.shouldRationale(vararg permissions: String) =
    permissions.any { shouldShowRequestPermissionRationale(it) }

/**
 * Collecting into a HashSet drops duplicates, so the resulting array's order is not tied to the
 * argument order.
 */
inline fun Fragment.fetchRationale(vararg permissions: String) =
    permissions.filterTo(HashSet()) { shouldShowRequestPermissionRationale(it) }.toTypedArray()

/**
 * Uses the system default time zone with a day-first, 24-hour pattern.
 */
inline fun nowDateTime() =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"))

inline fun Fragment.recordException(ex: Throwable) {
    Log.e(javaClass.name, "recordException Exception:", ex)
    Firebase.crashlytics.recordException(ex)
}

/**
 * getDimensionPixelOffset truncates the scaled value to an integer. If the fragment has no
 * context, the default is returned instead.
 */
inline fun Fragment.getDimenInPixel(@DimenRes resId: Int, default: Int = 0) =
    context?.resources?.getDimensionPixelOffset(resId) ?: default

// Scrolls so that the target view ends up centered in the visible area.
inline fun View.createScroller(): RecyclerView.SmoothScroller = object : LinearSmoothScroller(context) {
    // Returns box center minus view center, ignoring snapPreference. For example, with box 0..1000
    // and view 100..300, the result is 500 - 200 = 300, which moves the view's center from 200 to
    // 500.
    override fun calculateDtToFit(
        viewStart: Int,
        viewEnd: Int,
        boxStart: Int,
        boxEnd: Int,
        snapPreference: Int
    ) = boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
}
