/*
 * Rotation steps of 90 degrees, each carrying its angle; 360 is listed separately from 0.
 */
package photos.eyeq.dynamic.model

enum class ScreenRotation(val degree: Float) {
    ROTATION_0(0f),
    ROTATION_90(90f),
    ROTATION_180(180f),
    ROTATION_270(270f),
    ROTATION_360(360f)
}
