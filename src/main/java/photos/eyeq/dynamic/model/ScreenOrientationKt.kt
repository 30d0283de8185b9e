/*
 * Multiples of 180 degrees, including 0 and 360, map to PORTRAIT, while 90 and 270 map to
 * LANDSCAPE.
 */
package photos.eyeq.dynamic.model

val ScreenRotation.orientation: ScreenOrientation
    get() = when (this) {
        ScreenRotation.ROTATION_0 -> ScreenOrientation.PORTRAIT
        ScreenRotation.ROTATION_90 -> ScreenOrientation.LANDSCAPE
        ScreenRotation.ROTATION_180 -> ScreenOrientation.PORTRAIT
        ScreenRotation.ROTATION_270 -> ScreenOrientation.LANDSCAPE
        ScreenRotation.ROTATION_360 -> ScreenOrientation.PORTRAIT
    }
