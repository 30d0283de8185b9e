/*
 * Two scale modes, with no fields or behaviour of their own.
 */
package io.prirolor.shared.preview.model

enum class ImageScaleType {
    CENTER_CROP,
    CENTER_INSIDE,
}
