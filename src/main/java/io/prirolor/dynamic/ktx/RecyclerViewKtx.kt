/*
 * Helpers for RecyclerView scrolling and ListAdapter refresh. Both scroll helpers pass a
 * SmoothScroller to the layout manager and do nothing when no layout manager is attached.
 */
package io.prirolor.dynamic.ktx

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.snapTo(position: Int) {
    // SNAP_TO_START on both axes aligns the target item with the start edge, not the centre.
    val centerScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(context) {
        override fun getHorizontalSnapPreference(): Int {
            return SNAP_TO_START
        }

        override fun getVerticalSnapPreference(): Int {
            return SNAP_TO_START
        }
    }.apply {
        targetPosition = position
    }
    layoutManager?.startSmoothScroll(centerScroller)
}

fun RecyclerView.smoothScrollTo(position: Int, scroller: RecyclerView.SmoothScroller) {
    if (position == RecyclerView.NO_POSITION) return
    scroller.targetPosition = position
    layoutManager?.startSmoothScroll(scroller)
}

/**
 * Rebinds every current item; with no items it returns Unit and sends no notification.
 */
fun ListAdapter<*, *>.notifyRefresh() = if (itemCount > 0) {
    notifyItemRangeChanged(0, itemCount)
} else Unit
