/*
 * Four rotation values, NORMAL through ROTATION_270, ordinals 0 to 3.
 */
package io.prirolor.shared.preview.model

enum class TextureRotation {
    NORMAL,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270
}
