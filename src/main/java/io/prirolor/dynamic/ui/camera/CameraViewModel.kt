/*
 * Tracks the physical device orientation and exposes it through LiveData as one of four screen
 * rotations. The orientation listener is enabled as soon as the view model is created and disabled
 * in onCleared. Each reading is mapped to a 90-degree band in setOrientation, and observers are
 * notified only when the band changes.
 */
package io.prirolor.dynamic.ui.camera

import android.content.Context
import android.view.OrientationEventListener
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import photos.eyeq.dynamic.model.ScreenRotation

@HiltViewModel
class CameraViewModel @Inject constructor(
    @ApplicationContext context: Context
) : ViewModel() {

    /**
     * Starts at ROTATION_0 so observers get a value before the first reading arrives.
     */
    private val _rotation = MutableLiveData(ScreenRotation.ROTATION_0)
    val rotation: LiveData<ScreenRotation> = _rotation

    private val orientationListener: OrientationEventListener by lazy {
        object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                setOrientation(orientation)
            }
        }
    }

    init {
        orientationListener.enable()
    }

    internal fun setOrientation(degree: Int) {
        // Readings outside 0..360 are ignored, such as the listener's unknown-orientation value of
        // -1.
        if (degree !in 0..360) {
            return
        }
        // Each band spans 90 degrees. ROTATION_270 covers 260..349, while ROTATION_0 covers
        // 350..359 and 0..79.
        val newRotation = if (degree in 0..79) {
            ScreenRotation.ROTATION_0
        } else if (degree in 80..169) {
            ScreenRotation.ROTATION_90
        } else if (degree in 170..259) {
            ScreenRotation.ROTATION_180
        } else if (degree in 260..349) {
            ScreenRotation.ROTATION_270
        } else if (degree in 350..359) {
            ScreenRotation.ROTATION_0
        } else {
            error("Wrong screen degree $degree")
        }
        // Skipping an unchanged value keeps observers from being notified on every reading within
        // the same band.
        if (newRotation == _rotation.value) return
        _rotation.value = newRotation
    }

    override fun onCleared() {
        orientationListener.disable()
        super.onCleared()
    }
}
