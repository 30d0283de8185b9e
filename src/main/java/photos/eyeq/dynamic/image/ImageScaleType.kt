/*
 * Scale modes for ImageTextureUtils.calc; ImageRenderer starts with CENTER_INSIDE.
 */
package photos.eyeq.dynamic.image

enum class ImageScaleType {
    CENTER_CROP, CENTER_INSIDE
}
