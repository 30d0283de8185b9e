/*
 * Two-value orientation that ScreenRotation.orientation maps each rotation onto.
 */
package photos.eyeq.dynamic.model

enum class ScreenOrientation {
    PORTRAIT, LANDSCAPE
}
