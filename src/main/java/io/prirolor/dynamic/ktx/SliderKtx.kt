/*
 * Reports the slider value only when a touch ends, not while dragging, so callBack gets one value
 * per gesture.
 */
package io.prirolor.dynamic.ktx

import android.annotation.SuppressLint
import com.google.android.material.slider.Slider

fun Slider.onValueChanged(callBack: (Float) -> Unit) = addOnSliderTouchListener(object : Slider.OnSliderTouchListener {

    override fun onStartTrackingTouch(slider: Slider) = Unit

    @SuppressLint("RestrictedApi")
    override fun onStopTrackingTouch(slider: Slider) = callBack(slider.value)
})
