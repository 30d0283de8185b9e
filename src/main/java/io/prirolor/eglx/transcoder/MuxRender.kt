package io.prirolor.eglx.transcoder

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Shares one MediaMuxer between the video and audio composers. The muxer can only start once every
 * track is added, so samples written before that are queued and written on start.
 */
class MuxRender(private val muxer: MediaMuxer) {

    enum class SampleType { VIDEO, AUDIO }

    private class SampleInfo(val sampleType: SampleType, val size: Int, bufferInfo: MediaCodec.BufferInfo) {
        val presentationTimeUs = bufferInfo.presentationTimeUs
        val flags = bufferInfo.flags
    }

    private var videoFormat: MediaFormat? = null
    private var audioFormat: MediaFormat? = null
    private var videoTrackIndex = -1
    private var audioTrackIndex = -1
    private var queueBuffer: ByteBuffer? = null
    private val sampleInfoList = mutableListOf<SampleInfo>()
    var started = false
        private set

    fun setOutputFormat(sampleType: SampleType, format: MediaFormat) {
        when (sampleType) {
            SampleType.VIDEO -> videoFormat = format
            SampleType.AUDIO -> audioFormat = format
        }
    }

    /**
     * Called once the video encoder knows its format; the audio format, if any, is set before
     * that by the audio composer.
     */
    fun onSetOutputFormat() {
        val video = videoFormat ?: return
        videoTrackIndex = muxer.addTrack(video)
        audioFormat?.let { audioTrackIndex = muxer.addTrack(it) }
        muxer.start()
        started = true

        // Writes the queued samples in the order they came.
        val buffer = queueBuffer ?: return
        buffer.flip()
        val bufferInfo = MediaCodec.BufferInfo()
        var offset = 0
        sampleInfoList.forEach { sample ->
            bufferInfo.set(offset, sample.size, sample.presentationTimeUs, sample.flags)
            muxer.writeSampleData(getTrackIndex(sample.sampleType), buffer, bufferInfo)
            offset += sample.size
        }
        Log.d("MuxRender", "onSetOutputFormat: wrote ${sampleInfoList.size} queued samples")
        sampleInfoList.clear()
        queueBuffer = null
    }

    fun writeSampleData(sampleType: SampleType, byteBuffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        if (started) {
            muxer.writeSampleData(getTrackIndex(sampleType), byteBuffer, bufferInfo)
            return
        }
        byteBuffer.limit(bufferInfo.offset + bufferInfo.size)
        byteBuffer.position(bufferInfo.offset)
        val queue = queueBuffer ?: ByteBuffer.allocateDirect(BUFFER_SIZE).order(ByteOrder.nativeOrder())
        // Grows the queue when a sample does not fit.
        queueBuffer = if (queue.remaining() < bufferInfo.size) {
            queue.flip()
            ByteBuffer.allocateDirect(queue.limit() + bufferInfo.size + BUFFER_SIZE)
                .order(ByteOrder.nativeOrder())
                .put(queue)
        } else queue
        queueBuffer?.put(byteBuffer)
        sampleInfoList.add(SampleInfo(sampleType, bufferInfo.size, bufferInfo))
    }

    private fun getTrackIndex(sampleType: SampleType): Int = when (sampleType) {
        SampleType.VIDEO -> videoTrackIndex
        SampleType.AUDIO -> audioTrackIndex
    }

    companion object {
        private const val BUFFER_SIZE = 64 * 1024
    }
}
