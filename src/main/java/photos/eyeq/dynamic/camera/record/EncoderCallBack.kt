package photos.eyeq.dynamic.camera.record

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

/**
 * What an encoder reports to CameraMuxer, each call on the encoder's own thread.
 */
interface EncoderCallBack {

    /**
     * The output format is known (after the first encoded buffer), so its track can be added.
     */
    fun onEncoderReady(format: MediaFormat)

    /**
     * One encoded sample; data is positioned at info.offset and limited to info.size.
     */
    fun onWriteSampleData(data: ByteBuffer, info: MediaCodec.BufferInfo)

    /**
     * The end of stream came out of the encoder and it has been released.
     */
    fun onEncoderStopped()

}
