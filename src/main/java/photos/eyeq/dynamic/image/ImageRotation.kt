/*
 * Quarter-turn rotations passed to ImageTextureUtils.calc together with the flags.
 */
package photos.eyeq.dynamic.image

enum class ImageRotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
