package photos.eyeq.dynamic.camera.record

import photos.eyeq.dynamic.camera.record.encoder.VideoEncoder

/**
 * What CameraMuxer reports to CameraManagerX.
 */
interface CameraMuxerCallBack {

    /**
     * The video encoder is configured; the renderer must now draw its frames into it.
     */
    fun onVideoEncoderReady(encoder: VideoEncoder)

    /**
     * Both encoders stopped and the file is finished: a content URI string from Q on, a file path
     * before.
     */
    fun onRecordingStopped(resultPath: String)

}
