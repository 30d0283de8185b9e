/*
 * Provides layout helpers: an inflater taken from a group's context, functions that run a measure
 * pass against the parent's current size and return the measured result, and a visible-or-gone
 * toggle.
 */
package io.prirolor.dynamic.utils.ktx

import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.MeasureSpec.AT_MOST
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.UNSPECIFIED
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.View.VISIBLE
import android.view.ViewGroup

val ViewGroup.inflater: LayoutInflater get() = LayoutInflater.from(context)

fun View.getMeasurements(parent: View): Size {
    // Both specs are EXACTLY, so the result normally equals the parent's size. If the parent is
    // not laid out yet, both specs are 0.
    measure(makeMeasureSpec(parent.width, EXACTLY), makeMeasureSpec(parent.height, EXACTLY))
    return Size(measuredWidth, measuredHeight)
}

fun View.getMeasuredHeight(parent: View): Int {
    // Width is fixed to the parent's and height may be anything up to the parent's, which gives
    // the view's wrapped height at that width.
    measure(makeMeasureSpec(parent.width, EXACTLY), makeMeasureSpec(parent.height, AT_MOST))
    return measuredHeight
}

fun View.getMeasuredWidth(parent: View): Int {
    // Width is capped by the parent's and height is unconstrained, which gives the view's natural
    // width.
    measure(makeMeasureSpec(parent.width, AT_MOST), makeMeasureSpec(parent.height, UNSPECIFIED))
    return measuredWidth
}

/**
 * GONE, unlike INVISIBLE, also removes the view's space from layout.
 */
fun View.stayVisibleOrGone(stay : Boolean){
    this.visibility = if (stay) VISIBLE else GONE
}
