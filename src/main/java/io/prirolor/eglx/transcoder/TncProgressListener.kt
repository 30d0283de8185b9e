package io.prirolor.eglx.transcoder

/**
 * Called on the transcoder's thread. Progress runs 0..1, or -1 when the duration is unknown.
 */
interface TncProgressListener {
    fun onProgress(progress: Float)
    fun onCompleted()
    fun onFailed(exception: Exception?)
}
