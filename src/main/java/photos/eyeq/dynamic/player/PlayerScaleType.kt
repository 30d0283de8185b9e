package photos.eyeq.dynamic.player

/**
 * Scaling modes of the player view.
 */
enum class PlayerScaleType {
    RESIZE_FIT_WIDTH,
    RESIZE_FIT_HEIGHT,
    RESIZE_NONE
}
