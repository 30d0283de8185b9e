/*
 * Transcodes the video track. start creates an encoder whose input surface is wrapped by
 * EncoderSurface, then a decoder that outputs to DecoderSurface's surface. Each stepPipeline first
 * moves encoded samples to MuxRender, then renders decoded frames through DecoderSurface and swaps
 * them into the encoder with their time stamps, then feeds extractor samples to the decoder. End
 * of stream moves from the extractor to the decoder, then to the encoder through
 * signalEndOfInputStream, and finally out of the encoder, which ends isRunning. setupOutput has to
 * run before start, because start reads its lateinit fields.
 */
package io.prirolor.eglx.transcoder.composers

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Size
import io.prirolor.eglx.models.Rotation
import io.prirolor.eglx.transcoder.DecoderSurface
import io.prirolor.eglx.transcoder.EncoderSurface
import io.prirolor.eglx.transcoder.MuxRender
import io.prirolor.eglx.transcoder.TncBenchmarkListener
import io.prirolor.eglx.transcoder.TncProcessor

/**
 * Decodes the video track into DecoderSurface, which draws each frame through the processor's
 * dynamic params into the encoder's surface; encoded samples go to the muxer. start and every
 * later call must run on one thread, where the encoder's EGL context is current.
 */
class VideoComposer(
    private val mediaExtractor: MediaExtractor,
    private val muxRender: MuxRender,
    private val outputFormat: MediaFormat,
    private val trackIndex: Int,
    private val duration: Long
) {
    /**
     * One BufferInfo is shared by drainDecoder and drainEncoder; each dequeue overwrites it, so no
     * value in it lasts across calls.
     */
    private val bufferInfo = MediaCodec.BufferInfo()
    private var decoder: MediaCodec? = null
    private var encoder: MediaCodec? = null
    private var decoderSurface: DecoderSurface? = null
    private var encoderSurface: EncoderSurface? = null
    /**
     * Set at the encoder's first format change; a second change fails the check there, and any
     * encoder data buffer that comes before it fails the checkNotNull.
     */
    private var actualOutputFormat: MediaFormat? = null

    private var rotation = Rotation.NORMAL
    /**
     * These lateinit fields are read in start, which throws if setupOutput has not been called.
     */
    private lateinit var outputSize: Size
    private lateinit var inputSize: Size
    private var flipVertical = false
    private var flipHorizontal = false
    private lateinit var processor: TncProcessor
    private var benchmarkListener: TncBenchmarkListener? = null

    /**
     * The three end-of-stream flags are set in this order: the extractor's first, the decoder's
     * second, the encoder's last.
     */
    private var isExtractorEOS = false
    private var isDecoderEOS = false
    private var isEncoderEOS = false
    /**
     * progress divides this by duration, so both must use the same unit as presentation times
     * (microseconds): 2,500,000 written of 10,000,000 gives 0.25.
     */
    private var writtenPresentationTimeUs = 0L

    val isRunning: Boolean
        get() = !isEncoderEOS

    /**
     * Share of the duration encoded so far, 0..1.
     */
    val progress: Float
        get() = if (isEncoderEOS || duration <= 0) 1f else (writtenPresentationTimeUs.toFloat() / duration).coerceIn(0f, 1f)

    fun setupOutput(
        rotation: Rotation,
        outputSize: Size,
        inputSize: Size,
        flipVertical: Boolean,
        flipHorizontal: Boolean,
        processor: TncProcessor
    ) {
        this.rotation = rotation
        this.outputSize = outputSize
        this.inputSize = inputSize
        this.flipVertical = flipVertical
        this.flipHorizontal = flipHorizontal
        this.processor = processor
    }

    fun setBenchmarkListener(listener: TncBenchmarkListener?) {
        benchmarkListener = listener
    }

    /**
     * Creates the codecs and GL objects on the calling thread, and selects the video track.
     */
    fun start() {
        // The extractor is shared, so samples of both selected tracks come interleaved.
        mediaExtractor.selectTrack(trackIndex)

        val encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME)!!)
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // createInputSurface is called between configure and start, as MediaCodec requires;
        // constructing EncoderSurface makes its context current on this thread.
        encoderSurface = EncoderSurface(encoder.createInputSurface())
        encoder.start()
        this.encoder = encoder

        val inputFormat = mediaExtractor.getTrackFormat(trackIndex)
        // Seeks back to a sync frame, so the first sample fed to the decoder can be decoded on its
        // own.
        mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        // The decoder must not turn the frames itself; DecoderSurface applies the rotation.
        if (inputFormat.containsKey(KEY_ROTATION)) {
            inputFormat.setInteger(KEY_ROTATION, 0)
        }
        // Built while the encoder's EGL context is current.
        val decoderSurface = DecoderSurface().apply {
            setRotation(rotation)
            setOutputResolution(outputSize)
            setInputResolution(inputSize)
            setFlipVertical(flipVertical)
            setFlipHorizontal(flipHorizontal)
            setFrameProcessor(processor)
            setBenchmarkListener(benchmarkListener)
            completeParams()
        }
        this.decoderSurface = decoderSurface

        val decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME)!!)
        // The decoder's output goes to DecoderSurface's surface, not to byte buffers.
        decoder.configure(inputFormat, decoderSurface.getSurface(), null, 0)
        decoder.start()
        this.decoder = decoder
    }

    /**
     * Moves data through encoder, decoder and extractor once. Returns true when anything moved.
     */
    fun stepPipeline(): Boolean {
        var busy = false
        // Repeats on both retry and consumed, so every encoder output ready now is drained before
        // new frames are drawn.
        while (drainEncoder() != DRAIN_STATE_NONE) busy = true
        do {
            val status = drainDecoder()
            if (status != DRAIN_STATE_NONE) busy = true
        } while (status == DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY)
        // Feeding stops when no input buffer is free or when the next sample belongs to another
        // track.
        while (feedDecoder() != DRAIN_STATE_NONE) busy = true
        return busy
    }

    private fun feedDecoder(): Int {
        if (isExtractorEOS) return DRAIN_STATE_NONE
        val decoder = decoder ?: return DRAIN_STATE_NONE
        val sampleTrackIndex = mediaExtractor.sampleTrackIndex
        // The next sample belongs to the audio composer.
        if (sampleTrackIndex >= 0 && sampleTrackIndex != trackIndex) return DRAIN_STATE_NONE
        val result = decoder.dequeueInputBuffer(0)
        if (result < 0) return DRAIN_STATE_NONE
        // A negative track index means the extractor has no samples left; an empty end-of-stream
        // buffer is queued once.
        if (sampleTrackIndex < 0) {
            isExtractorEOS = true
            decoder.queueInputBuffer(result, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            return DRAIN_STATE_NONE
        }
        val sampleSize = mediaExtractor.readSampleData(decoder.getInputBuffer(result)!!, 0)
        val isKeyFrame = mediaExtractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
        decoder.queueInputBuffer(
            result, 0, sampleSize, mediaExtractor.sampleTime,
            if (isKeyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
        )
        mediaExtractor.advance()
        return DRAIN_STATE_CONSUMED
    }

    private fun drainDecoder(): Int {
        if (isDecoderEOS) return DRAIN_STATE_NONE
        val decoder = decoder ?: return DRAIN_STATE_NONE
        // A timeout of 0 makes the dequeue return at once instead of blocking.
        val result = decoder.dequeueOutputBuffer(bufferInfo, 0)
        when (result) {
            MediaCodec.INFO_TRY_AGAIN_LATER -> return DRAIN_STATE_NONE
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED,
            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
        }
        // The encoder takes frames from its surface, so its end of stream has to be signalled
        // directly; setting the size to 0 keeps the end buffer from being rendered.
        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            encoder?.signalEndOfInputStream()
            isDecoderEOS = true
            bufferInfo.size = 0
        }
        val doRender = bufferInfo.size > 0
        // Rendering sends the frame to DecoderSurface's texture.
        decoder.releaseOutputBuffer(result, doRender)
        if (doRender) {
            // The buffer is released with rendering first, so the frame reaches DecoderSurface
            // before these calls run.
            decoderSurface?.awaitNewImage()
            decoderSurface?.drawImage()
            // Microseconds to nanoseconds: 40,000 µs becomes 40,000,000 ns; this must be set
            // before swapBuffers.
            encoderSurface?.setPresentationTime(bufferInfo.presentationTimeUs * 1000)
            encoderSurface?.swapBuffers()
        }
        return DRAIN_STATE_CONSUMED
    }

    private fun drainEncoder(): Int {
        if (isEncoderEOS) return DRAIN_STATE_NONE
        val encoder = encoder ?: return DRAIN_STATE_NONE
        val result = encoder.dequeueOutputBuffer(bufferInfo, 0)
        when (result) {
            MediaCodec.INFO_TRY_AGAIN_LATER -> return DRAIN_STATE_NONE
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                check(actualOutputFormat == null) { "Video output format changed twice." }
                actualOutputFormat = encoder.outputFormat.also {
                    muxRender.setOutputFormat(MuxRender.SampleType.VIDEO, it)
                }
                // Once the audio format is set, this adds the tracks, starts the muxer and writes
                // the samples queued so far.
                muxRender.onSetOutputFormat()
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
            }
            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
        }
        checkNotNull(actualOutputFormat) { "Could not determine actual output format." }

        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            isEncoderEOS = true
            // The end-of-stream buffer gets size 0, so nothing is written for it, but it is still
            // released below.
            bufferInfo.set(0, 0, 0, bufferInfo.flags)
        }
        // Codec config is carried by the output format, not written as a sample.
        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            encoder.releaseOutputBuffer(result, false)
            return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
        }
        // Empty buffers are released without writing anything.
        if (bufferInfo.size > 0) {
            muxRender.writeSampleData(MuxRender.SampleType.VIDEO, encoder.getOutputBuffer(result)!!, bufferInfo)
            writtenPresentationTimeUs = bufferInfo.presentationTimeUs
        }
        encoder.releaseOutputBuffer(result, false)
        return DRAIN_STATE_CONSUMED
    }

    /**
     * Must run on the thread that called start, while the GL context is current.
     */
    fun release() {
        // The GL objects are released first, then the codecs; EncoderSurface.release also releases
        // the encoder's input surface.
        decoderSurface?.release()
        decoderSurface = null
        encoderSurface?.release()
        encoderSurface = null
        decoder?.let {
            it.stop()
            it.release()
        }
        decoder = null
        encoder?.let {
            it.stop()
            it.release()
        }
        encoder = null
    }

    companion object {
        /**
         * NONE means nothing moved, RETRY means call again at once, CONSUMED means a buffer was
         * handled.
         */
        private const val DRAIN_STATE_NONE = 0
        private const val DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY = 1
        private const val DRAIN_STATE_CONSUMED = 2
        private const val KEY_ROTATION = "rotation-degrees"
    }
}
