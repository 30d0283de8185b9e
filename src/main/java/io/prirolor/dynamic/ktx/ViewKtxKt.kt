/*
 * Measures a view against a parent's current size with the width fixed to the parent's width; both
 * helpers call measure, so they also overwrite the view's own measured size.
 */
package io.prirolor.dynamic.ktx

import android.view.View

fun View.getMeasurements(parent: View): Pair<Int, Int> {
    val widthSpec = View.MeasureSpec.makeMeasureSpec(
        parent.width,
        View.MeasureSpec.EXACTLY
    )
    // UNSPECIFIED lets the view report its full content height, even beyond parent.height.
    val heightSpec = View.MeasureSpec.makeMeasureSpec(
        parent.height, View.MeasureSpec.UNSPECIFIED
    )
    measure(widthSpec, heightSpec)
    return Pair(measuredWidth, measuredHeight)
}

fun View.getMeasuredHeight(parent: View): Int {
    val widthSpec = View.MeasureSpec.makeMeasureSpec(
        parent.width,
        View.MeasureSpec.EXACTLY
    )
    // AT_MOST caps the result at parent.height, unlike getMeasurements.
    val heightSpec = View.MeasureSpec.makeMeasureSpec(
        parent.height, View.MeasureSpec.AT_MOST
    )
    measure(widthSpec, heightSpec)

    return measuredHeight
}
