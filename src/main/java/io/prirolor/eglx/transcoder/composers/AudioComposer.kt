package io.prirolor.eglx.transcoder.composers

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import io.prirolor.eglx.transcoder.MuxRender
import io.prirolor.shared.ktx.safeGetInt
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Copies the audio track's samples to the muxer as they are, without decoding. The track must be
 * selected on the shared extractor by the caller.
 */
class AudioComposer(
    private val mediaExtractor: MediaExtractor,
    private val muxRender: MuxRender,
    outputFormat: MediaFormat,
    private val trackIndex: Int,
    private val duration: Long
) {
    private val bufferInfo = MediaCodec.BufferInfo()
    private val buffer: ByteBuffer
    private var isEOS = false
    private var writtenPresentationTimeUs = 0L

    val isRunning: Boolean
        get() = !isEOS

    /**
     * Share of the duration written so far, 0..1.
     */
    val progress: Float
        get() = if (isEOS || duration <= 0) 1f else (writtenPresentationTimeUs.toFloat() / duration).coerceIn(0f, 1f)

    init {
        // Set now, so the muxer knows both tracks when the video encoder reports its format.
        muxRender.setOutputFormat(MuxRender.SampleType.AUDIO, outputFormat)
        val bufferSize = outputFormat.safeGetInt(MediaFormat.KEY_MAX_INPUT_SIZE, DEFAULT_BUFFER_SIZE)
        buffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder())
    }

    /**
     * Writes one sample. Returns false when the next sample belongs to another track.
     */
    fun stepPipeline(): Boolean {
        if (isEOS) return false
        val sampleTrackIndex = mediaExtractor.sampleTrackIndex
        if (sampleTrackIndex < 0) {
            isEOS = true
            return true
        }
        if (sampleTrackIndex != trackIndex) return false

        buffer.clear()
        val sampleSize = mediaExtractor.readSampleData(buffer, 0)
        val isKeyFrame = mediaExtractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
        val flags = if (isKeyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
        bufferInfo.set(0, sampleSize, mediaExtractor.sampleTime, flags)
        muxRender.writeSampleData(MuxRender.SampleType.AUDIO, buffer, bufferInfo)
        writtenPresentationTimeUs = bufferInfo.presentationTimeUs
        mediaExtractor.advance()
        return true
    }

    fun release() {
        // Nothing is held besides the buffer; the extractor belongs to the transcoder.
        isEOS = true
    }

    companion object {
        private const val DEFAULT_BUFFER_SIZE = 256 * 1024
    }
}
