/*
 * Tests CameraMuxer recording end to end under Robolectric. MediaCodec is shadowed by a
 * pass-through codec with a Surface input, the microphone by an AudioRecord source, and MediaStore
 * by MediaStoreHost. The callback stores the video encoder and the result path, and opens a latch
 * when recording stops. One test records for 300 ms and checks the MediaStore row and its file.
 * The other feeds the two private encoder callbacks by hand to check when the MediaMuxer starts,
 * which audio samples are dropped and how many bytes reach the file.
 */
package photos.eyeq.dynamic.camera.record.muxer

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.provider.MediaStore
import android.util.Size
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
import photos.eyeq.dynamic.camera.CameraConfig
import photos.eyeq.dynamic.camera.MediaStoreHost
import photos.eyeq.dynamic.camera.record.CameraMuxerCallBack
import photos.eyeq.dynamic.camera.record.EncoderCallBack
import photos.eyeq.dynamic.camera.record.encoder.VideoEncoder

/**
 * MediaCodec as Robolectric plays it (a pass-through codec), plus the Surface input an encoder
 * gives: a Surface to draw into, and its end of stream queued as an empty last buffer.
 */
@Implements(MediaCodec::class)
class SurfaceInputMediaCodec : ShadowMediaCodec() {
    /**
     * Gives the shadow the codec it is attached to, so end of stream can be queued into that same
     * codec.
     */
    @RealObject
    private lateinit var codec: MediaCodec

    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))

    @Implementation
    protected fun signalEndOfInputStream() {
        // Waits up to 1 s (1_000_000 µs) for a free input buffer, then queues it empty with the
        // end-of-stream flag so the pass-through codec emits end of stream.
        val index = codec.dequeueInputBuffer(1_000_000)
        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceInputMediaCodec::class])
class CameraMuxerTest {

    private lateinit var media: MediaStoreHost
    private var stoppedPath: String? = null
    private var videoEncoder: VideoEncoder? = null
    /**
     * JUnit builds a new instance for each test, so each test gets its own one-shot latch and
     * fields.
     */
    private val stopped = CountDownLatch(1)

    private val callBack = object : CameraMuxerCallBack {
        override fun onVideoEncoderReady(encoder: VideoEncoder) { videoEncoder = encoder }
        override fun onRecordingStopped(resultPath: String) { stoppedPath = resultPath; stopped.countDown() }
    }

    @Before
    fun host() {
        // Buffers of 4096 bytes, with output copied unchanged from input. Sample sizes therefore
        // carry through to the written bytes.
        val passThrough = ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough)
        // The microphone: 1024 samples (2048 bytes) every 20 ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Each read takes 20 ms and returns the full requested size, so audio arrives at a
                // steady pace.
                Thread.sleep(20)
                return sizeInBytes
            }
        })
        media = MediaStoreHost.install()
    }

    /**
     * setup must already have reported the video encoder through the callback, as the first test
     * asserts straight after.
     */
    private fun muxer() = CameraMuxer(RuntimeEnvironment.getApplication(), "clip.mp4", Size(720, 1280), CameraConfig())
        .apply { setCallBack(callBack); setup() }

    @Test
    fun recordingWritesTheMp4ToMediaStoreAndReportsItsPath() {
        val muxer = muxer()
        assertNotNull(videoEncoder)
        muxer.startRecord()
        // 300 ms of recording gives about 15 microphone reads at 20 ms each.
        Thread.sleep(300)
        muxer.stopRecording()

        assertTrue(stopped.await(10, TimeUnit.SECONDS))
        // Exactly one row means the recording made a single MediaStore insert.
        val (uri, row) = media.rows.entries.single()
        assertEquals(uri.toString(), stoppedPath)
        assertTrue(stoppedPath!!.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()))
        assertEquals("clip.mp4", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // IS_PENDING 0 shows the row was published once writing finished.
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertTrue(media.file(uri).length() > 0)
    }

    @Test
    fun muxerStartsOnceBothTracksAreReadyAndKeepsAudioTimestampsIncreasing() {
        val muxer = muxer()
        // The platform MediaMuxer sits inside CameraMuxer's mediaMuxer field. Its mState is read
        // to see whether it has started.
        val mediaMuxer = ReflectionHelpers.getField<MediaMuxer>(ReflectionHelpers.getField(muxer, "mediaMuxer"), "muxer")
        val video = ReflectionHelpers.getField<EncoderCallBack>(muxer, "videoEncoderCallBack")
        val audio = ReflectionHelpers.getField<EncoderCallBack>(muxer, "audioEncoderCallBack")
        val state = { ReflectionHelpers.getField<Int>(mediaMuxer, "mState") }
        val initialState = state()

        video.onEncoderReady(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280))
        // One ready track is not enough; the muxer state is unchanged.
        assertEquals(initialState, state())
        // Samples before both tracks exist are dropped.
        audio.onWriteSampleData(ByteBuffer.allocate(1), sample(1, 5))
        audio.onEncoderReady(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1))
        // The second format starts the muxer, seen as a changed state.
        assertTrue(state() != initialState)

        // Audio at 100, 100 again, 50, then 200 µs: only 100 and 200 are written.
        listOf(100L to 10, 100L to 20, 50L to 40, 200L to 80).forEach { (time, size) ->
            audio.onWriteSampleData(ByteBuffer.allocate(size), sample(size, time))
        }
        video.onWriteSampleData(ByteBuffer.allocate(7), sample(7, 10))
        // Stopping both encoders is what leads to onRecordingStopped and opens the latch.
        video.onEncoderStopped()
        audio.onEncoderStopped()
        assertTrue(stopped.await(10, TimeUnit.SECONDS))
        // Written are audio at 100 µs (10 bytes) and 200 µs (80 bytes), plus the 7-byte video
        // sample: 97 bytes. The early 1-byte sample and the 100 and 50 µs repeats add nothing.
        assertEquals(10L + 80 + 7, media.file(media.rows.keys.single()).length())
    }

    private fun sample(size: Int, time: Long) = MediaCodec.BufferInfo().apply { set(0, size, time, 0) }
}
