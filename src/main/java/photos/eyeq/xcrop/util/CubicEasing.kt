package photos.eyeq.xcrop.util

object CubicEasing {

    /**
     * Easing equation function for a cubic (t^3) easing in: accelerating from zero velocity.
     *
     * @param time Current time.
     * @param start Starting value.
     * @param end Finishing value.
     * @param duration Duration of animation.
     * @return The correct value.
     */
    fun easeIn(time: Long, start: Float, end: Float, duration: Long): Float {
        // At time == duration this returns start + end, so end is the total change; start 10 and
        // end 5 finish at 15. A zero duration gives a non-finite fraction.
        return end * (time / duration.toFloat()) * (time / duration.toFloat()) * (time / duration.toFloat()) + start
    }

    /**
     * Easing equation function for a cubic (t^3) easing out: decelerating from zero velocity.
     *
     * @param time Current time.
     * @param start Starting value.
     * @param end Finishing value.
     * @param duration Duration of animation.
     * @return The correct value.
     */
    fun easeOut(time: Long, start: Float, end: Float, duration: Long): Float {
        // At time 0 the bracket is 0, so the result starts at start.
        return end * (((time / duration.toFloat() - 1) * (time / duration.toFloat() - 1) * (time / duration.toFloat() - 1)) + 1) + start
    }

    /**
     * Easing equation function for a cubic (t^3) easing in/out: acceleration until halfway, then deceleration.
     *
     * @param time Current time.
     * @param start Starting value.
     * @param end Finishing value.
     * @param duration Duration of animation.
     * @return The correct value.
     */
    fun easeInOut(time: Long, start: Float, end: Float, duration: Long): Float {
        // t runs from 0 to 2 over the duration. At t = 1, the halfway point, both branches give
        // start + end / 2.
        val t: Float = time / (duration / 2.0f)

        return if (t < 1) {
            end / 2.0f * t * t * t + start
        } else {
            val t = t - 2.0f
            end / 2.0f * (t * t * t + 2.0f) + start
        }
    }
}
