package io.prirolor.eglx.transcoder

/**
 * Milliseconds spent on one frame: reading the small frame back, processing it and drawing it.
 */
interface TncBenchmarkListener {
    fun onAvailable(timeReading: Long, timeProcessing: Long, timeDrawing: Long)
}
