package io.prirolor.eglx.player

/**
 * Told on the GL thread when a new video frame is drawn, and when playback has ended.
 */
interface ExoFrameListener {
    fun onFrame(presentationTimeNs: Long)
    fun onEnd()
}
