/*
 * Chooses which view side onMeasure keeps when matching the video aspect.
 */
package io.prirolor.eglx.player

enum class ExoScaleType {
    RESIZE_FIT_WIDTH,
    RESIZE_FIT_HEIGHT,
    RESIZE_NONE
}
