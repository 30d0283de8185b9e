package io.prirolor.eglx.player

/**
 * Milliseconds spent on one frame: reading the small frame back, processing it and drawing it.
 */
interface ExoBenchListener {
    fun onAvailable(timeReading: Long, timeProcessing: Long, timeDrawing: Long)
}
