package photos.eyeq.dynamic.camera.record.encoder

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import photos.eyeq.dynamic.camera.record.EncoderCallBack

/**
 * Records the microphone (mono 16-bit PCM) and encodes it to AAC-LC. Reading, encoding and
 * draining run in one loop on one executor thread.
 */
class AudioEncoder(
    private val executor: ExecutorService,
) {
    private lateinit var callBack: EncoderCallBack
    private lateinit var mediaCodec: MediaCodec
    private lateinit var audioRecord: AudioRecord

    private val isEncoding = AtomicBoolean(false)
    private val isMuxerStarted = AtomicBoolean(false)

    /**
     * Time stamps follow the samples read: the start time (the clock the video frames use) plus
     * the recorded duration, e.g. 44100 samples later is 1 s later.
     */
    private var startTimeUs = 0L
    private var totalSamples = 0L

    fun setCallBack(callBack: EncoderCallBack) {
        this.callBack = callBack
    }

    /**
     * The RECORD_AUDIO permission is asked for before the camera opens.
     */
    @SuppressLint("MissingPermission")
    fun setupEncoder() {
        val format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, CHANNEL_COUNT).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CHUNK_SIZE)
        }
        Log.d(TAG, "setupEncoder: $format")
        mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE)
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        mediaCodec.start()

        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            CHANNEL_CONFIG,
            AUDIO_FORMAT,
            maxOf(minBufferSize, CHUNK_SIZE) * 4
        )
    }

    fun startEncoding() {
        Log.d(TAG, "startEncoding: ")
        audioRecord.startRecording()
        startTimeUs = System.nanoTime() / 1000
        totalSamples = 0L
        isEncoding.set(true)
        executor.execute { encode() }
    }

    fun setMuxerState(isStarted: Boolean) {
        isMuxerStarted.set(isStarted)
    }

    /**
     * Only the first call after startEncoding acts. The loop then queues the end of stream, and
     * reports onEncoderStopped once it comes out.
     */
    fun stopEncoding() {
        if (!isEncoding.getAndSet(false)) return
        Log.d(TAG, "stopEncoding: ")
    }

    private fun encode() {
        val bufferInfo = MediaCodec.BufferInfo()
        var isEndQueued = false
        var isEnded = false
        while (!isEnded) {
            if (!isEndQueued) {
                isEndQueued = queueInput()
            }
            isEnded = drainOutput(bufferInfo)
        }
        Log.d(TAG, "encode: end of stream")
        release()
        callBack.onEncoderStopped()
    }

    /**
     * Feeds one chunk of microphone samples, or the end of stream once stopEncoding was called.
     * Returns true when the end of stream was queued.
     */
    private fun queueInput(): Boolean {
        val index = mediaCodec.dequeueInputBuffer(TIMEOUT_US)
        if (index < 0) return false
        val presentationTimeUs = startTimeUs + totalSamples * 1_000_000 / SAMPLE_RATE
        if (!isEncoding.get()) {
            mediaCodec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            return true
        }
        val buffer = checkNotNull(mediaCodec.getInputBuffer(index))
        buffer.clear()
        // Blocks until the chunk is read; a negative result is an AudioRecord error code.
        val read = audioRecord.read(buffer, minOf(buffer.remaining(), CHUNK_SIZE)).coerceAtLeast(0)
        mediaCodec.queueInputBuffer(index, 0, read, presentationTimeUs, 0)
        totalSamples += read / BYTES_PER_SAMPLE
        return false
    }

    /**
     * Passes on every encoded buffer that is ready. Returns true once the end of stream came out.
     */
    private fun drainOutput(bufferInfo: MediaCodec.BufferInfo): Boolean {
        while (true) {
            val index = mediaCodec.dequeueOutputBuffer(bufferInfo, 0)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                callBack.onEncoderReady(mediaCodec.outputFormat)
            } else if (index >= 0 && mediaCodec.writeOutput(index, bufferInfo, isMuxerStarted, callBack)) {
                return true
            }
        }
    }

    private fun release() {
        audioRecord.stop()
        audioRecord.release()
        mediaCodec.stop()
        mediaCodec.release()
    }

    companion object {
        private const val TAG = "AudioEncoder"
        private const val MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC
        private const val SAMPLE_RATE = 44100
        private const val CHANNEL_COUNT = 1
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        private const val BYTES_PER_SAMPLE = 2
        private const val BIT_RATE = 128_000

        /**
         * 1024 samples of 16-bit mono, one AAC frame.
         */
        private const val CHUNK_SIZE = 2048
        private const val TIMEOUT_US = 10_000L
    }
}
