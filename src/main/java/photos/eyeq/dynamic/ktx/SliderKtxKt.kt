/*
 * Calls the listener only when the user lifts their finger off the slider, not on every change
 * while dragging or on programmatic changes.
 */
package photos.eyeq.dynamic.ktx

import com.google.android.material.slider.Slider

fun Slider.onValueChanged(listener: (Float) -> Unit) {
    addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
        override fun onStartTrackingTouch(slider: Slider) {
        }

        override fun onStopTrackingTouch(slider: Slider) {
            listener(slider.value)
        }
    })
}
