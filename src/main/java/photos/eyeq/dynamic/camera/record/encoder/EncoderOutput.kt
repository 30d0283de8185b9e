package photos.eyeq.dynamic.camera.record.encoder

import android.media.MediaCodec
import java.util.concurrent.atomic.AtomicBoolean
import photos.eyeq.dynamic.camera.record.EncoderCallBack

/**
 * Hands the encoded buffer at [index] to [callBack] once the muxer has started, then releases it. The codec
 * config (SPS/PPS, AAC csd-0) is already in the output format, so it is not a sample. Returns true when the
 * buffer ends the stream.
 */
internal fun MediaCodec.writeOutput(
    index: Int,
    bufferInfo: MediaCodec.BufferInfo,
    isMuxerStarted: AtomicBoolean,
    callBack: EncoderCallBack
): Boolean {
    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
        bufferInfo.size = 0
    }
    val data = getOutputBuffer(index)
    if (data != null && bufferInfo.size > 0 && isMuxerStarted.get()) {
        data.position(bufferInfo.offset)
        data.limit(bufferInfo.offset + bufferInfo.size)
        callBack.onWriteSampleData(data, bufferInfo)
    }
    releaseOutputBuffer(index, false)
    return bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
}
