package io.prirolor.eglx.models

/**
 * Clockwise turn of a video in degrees.
 */
enum class Rotation(val rotation: Int) {
    NORMAL(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    companion object {
        /**
         * Degrees are taken modulo 360, so 90 + 270 gives NORMAL; a value that is not a quarter turn
         * gives NORMAL.
         */
        fun fromInt(rotation: Int): Rotation {
            val degrees = (rotation % 360 + 360) % 360
            return values().firstOrNull { it.rotation == degrees } ?: NORMAL
        }
    }
}
