/*
 * Callbacks that report camera sizes and frame rate; every method defaults to doing nothing.
 */
package photos.eyeq.dynamic

import android.util.Size

interface CameraInfoListener {

    fun onDefaultSize(size: Size) {}

    fun onAutoSize(fps: Int, size: Size) {}

    fun onFpsAvailable(fps: Float) {}

    fun onCurrentSize(size: Size) {}

}
