/*
 * Combines the output of one video encoder and one audio encoder into a single MP4 recording. The
 * caller sets the callback, then calls setup and startRecord. Each encoder reports its output
 * format, which registers a muxer track, and the muxer starts only once both tracks exist. Samples
 * are written only while both tracks are registered, and the second encoder to report stopped
 * finalises the file, reports its path and shuts down the executor. Track ids and audioTime are
 * shared between encoder threads, and every access that changes them holds the CameraMuxer
 * monitor.
 */
package photos.eyeq.dynamic.camera.record.muxer

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.util.Size
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import photos.eyeq.dynamic.camera.CameraConfig
import photos.eyeq.dynamic.camera.record.CameraMuxerCallBack
import photos.eyeq.dynamic.camera.record.EncoderCallBack
import photos.eyeq.dynamic.camera.record.encoder.AudioEncoder
import photos.eyeq.dynamic.camera.record.encoder.VideoEncoder

class CameraMuxer(
    context: Context?,
    outputFile: String,
    outputSize: Size,
    cameraConfig: CameraConfig,
) {
    /**
     * Thread pool handed to both encoders; it is shut down in stopMuxer once the file is
     * finalised.
     */
    private val executor = Executors.newFixedThreadPool(4)

    /**
     * MediaMuxerX creates the media entry and the MediaMuxer in its constructor, so the
     * destination exists as soon as this class is constructed.
     */
    private val mediaMuxer = MediaMuxerX(context, outputFile, "Perfectly Clear")
    private val videoEncoder = VideoEncoder(executor, outputSize, cameraConfig)
    private val audioEncoder = AudioEncoder(executor)

    private lateinit var muxerCallBack: CameraMuxerCallBack

    /**
     * Each id holds TRACK_NONE until its encoder reports a format, and holds it again after that
     * encoder stops.
     */
    private var videoTrackId = TRACK_NONE
    private var audioTrackId = TRACK_NONE
    /**
     * Presentation time in microseconds of the last written audio sample; starting at -1 lets a
     * first sample at time 0 through.
     */
    private var audioTime : Long = -1

    private val threadName: String
        get() = Thread.currentThread().name

    fun setCallBack(callBack: CameraMuxerCallBack) {
        this.muxerCallBack = callBack
    }

    fun setup() {
        if (!::muxerCallBack.isInitialized) {
            throw IllegalStateException("Set CameraMuxerCallBack before setup")
        }
        setupEncoders()
    }

    private fun setupEncoders() {
        videoEncoder.setCallBack(videoEncoderCallBack)
        videoEncoder.setupEncoder()

        audioEncoder.setCallBack(audioEncoderCallBack)
        audioEncoder.setupEncoder()

        muxerCallBack.onVideoEncoderReady(videoEncoder)
    }

    private val videoEncoderCallBack = object : EncoderCallBack {
        override fun onEncoderReady(format: MediaFormat) {
            Log.d(TAG, "onEncoderReady: videoEncoderCallBack:$format")
            // Uses the same instance monitor as the @Synchronized methods, so adding a track and
            // checking whether both exist cannot interleave with the other encoder's callback.
            synchronized(this@CameraMuxer) {
                videoTrackId = mediaMuxer.addTrack(format)
                startMuxer()
            }
        }

        override fun onWriteSampleData(data: ByteBuffer, info: MediaCodec.BufferInfo) {
            writeSampleData(videoTrackId, data, info)
        }

        override fun onEncoderStopped() {
            synchronized(this@CameraMuxer) {
                // The id is cleared before stopMuxer so that it counts this encoder as finished.
                videoTrackId = TRACK_NONE
                stopMuxer()
            }
        }
    }

    private val audioEncoderCallBack = object : EncoderCallBack {
        override fun onEncoderReady(format: MediaFormat) {
            Log.d(TAG, "onEncoderReady: audioEncoderCallBack:$format")
            synchronized(this@CameraMuxer) {
                audioTrackId = mediaMuxer.addTrack(format)
                startMuxer()
            }
        }

        override fun onWriteSampleData(data: ByteBuffer, info: MediaCodec.BufferInfo) {
            writeSampleData(audioTrackId, data, info)
        }

        override fun onEncoderStopped() {
            synchronized(this@CameraMuxer) {
                audioTrackId = TRACK_NONE
                stopMuxer()
            }
        }
    }

    @Synchronized
    private fun startMuxer() {
        Log.i(TAG, "startMuxer: videoTrackId:$videoTrackId audioTrackId:$audioTrackId thread:$threadName")

        //Wait until we have both audio and video encoders ready
        if (videoTrackId == TRACK_NONE || audioTrackId == TRACK_NONE) {
            return
        }

        // MediaMuxer needs all tracks added before start, which is why it waits for both formats.
        mediaMuxer.start()

        videoEncoder.setMuxerState(true)
        audioEncoder.setMuxerState(true)
    }

    @Synchronized
    private fun stopMuxer() {
        Log.w(TAG, "stopMuxer: videoTrackId:$videoTrackId audioTrackId:$audioTrackId thread:$threadName")

        //Wait until all audio and video encoders are stopped
        if (videoTrackId != TRACK_NONE || audioTrackId != TRACK_NONE) {
            return
        }

        mediaMuxer.stop()
        // The path must be read before release, because release clears the URI and getResultPath
        // would then throw on Android Q and later.
        val outputFile = mediaMuxer.getResultPath()
        mediaMuxer.release()
        muxerCallBack.onRecordingStopped(outputFile)
        executor.shutdownNow()
    }

    @Synchronized
    private fun writeSampleData(trackIndex: Int, byteBuffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        //Discard input unless both audio and video encoders are active
        if (videoTrackId == TRACK_NONE || audioTrackId == TRACK_NONE) {
            return
        }

        if(trackIndex == audioTrackId){
            // Audio timestamps must strictly increase: after a sample at 1000, a second one at
            // 1000 is dropped and one at 1020 is written.
            if(audioTime < bufferInfo.presentationTimeUs){
                mediaMuxer.writeSampleData(trackIndex, byteBuffer, bufferInfo)
                audioTime = bufferInfo.presentationTimeUs
            }
        }else{
            mediaMuxer.writeSampleData(trackIndex, byteBuffer, bufferInfo)
        }
    }

    fun startRecord() {
        videoEncoder.startEncoding()
        audioEncoder.startEncoding()
    }

    fun stopRecording() {
        // Only requests the stop; the file is finalised later, when both onEncoderStopped
        // callbacks have run.
        videoEncoder.stopEncoding()
        audioEncoder.stopEncoding()
    }

    fun release() {
        Log.e(TAG, "release: ")
        videoEncoder.stopEncoding()
        audioEncoder.stopEncoding()
    }

    companion object {
        private const val TAG = "CameraMuxer"
        private const val TRACK_NONE = -1
    }
}
