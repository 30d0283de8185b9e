/*
 * Tests VideoTranscoder and MuxRender under Robolectric, with a clip fed to the shadow extractor
 * and metadata retriever by feedClip. Events records every listener callback as a string, in
 * order, and opens a latch on completion or failure, so a test can wait for the transcoder's own
 * thread. The first test covers failure reports for a missing file and for a pipeline whose
 * encoder gets no input surface. The second stops the muxer through private fields before release.
 * The third shows MuxRender holding samples until both formats are set.
 */
package io.prirolor.eglx.transcoder

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import io.prirolor.shared.models.DynamicOutput
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VideoTranscoderTest {

    /**
     * The latch opens on the first terminal callback. Later callbacks are still appended to seen,
     * which is how the tests can catch a completion that follows a failure.
     */
    private class Events : TncProgressListener {
        val seen = mutableListOf<String>()
        val done = CountDownLatch(1)
        override fun onProgress(progress: Float) { seen += "progress" }
        override fun onCompleted() { seen += "completed"; done.countDown() }
        override fun onFailed(exception: Exception?) { seen += "failed: ${exception?.message}"; done.countDown() }
    }

    @Test
    fun failuresAreReported() {
        val events = Events()
        // prepareMedia on a missing path reports one failure and returns false. start without init
        // then reports a second failure, giving exactly two entries in order.
        val missing = VideoTranscoder("/no/such.mp4").apply { setProgressListener(events) }
        assertFalse(missing.prepareMedia())
        missing.start()
        assertEquals(listOf("failed: Failed to create media extractor", "failed: Call init first"), events.seen)

        // A readable clip: Robolectric's MediaCodec gives the encoder no input surface, so the
        // pipeline fails on the transcoder's thread, which reports onFailed and no completion.
        val src = feedClip(File.createTempFile("src", ".mp4"))
        // A fresh Events instance keeps this case's callbacks apart from the missing-file ones.
        val pipeline = Events()
        val transcoder = VideoTranscoder(src.path).apply {
            setProgressListener(pipeline)
            // The processor returns null for every frame, so no frame output is applied.
            setTncProcessor(object : TncProcessor { override fun onProcessTncBuffer(frame: ByteBuffer): DynamicOutput? = null })
        }
        assertTrue(transcoder.prepareMedia())
        transcoder.setDestPath(File.createTempFile("out", ".mp4").path)
        transcoder.init()
        transcoder.start()
        // Waits up to 10 s for the first terminal callback from the transcoder's thread.
        assertTrue(pipeline.done.await(10, TimeUnit.SECONDS))
        // release() clears the executor last, after which a completion would have come.
        repeat(100) { if (ReflectionHelpers.getField<Any?>(transcoder, "executorService") != null) Thread.sleep(50) }
        // Exactly one entry: the Kotlin null-check message for createInputSurface, with no later
        // completion.
        assertEquals(listOf("failed: createInputSurface(...) must not be null"), pipeline.seen)
    }

    @Test
    fun aReleaseThatCannotCloseTheMuxerReportsTheFailure() {
        val events = Events()
        val transcoder = VideoTranscoder(feedClip(File.createTempFile("src", ".mp4")).path).apply {
            setProgressListener(events)
            setTncProcessor(object : TncProcessor { override fun onProcessTncBuffer(frame: ByteBuffer): DynamicOutput? = null })
        }
        assertTrue(transcoder.prepareMedia())
        transcoder.setDestPath(File.createTempFile("out", ".mp4").path)
        transcoder.init()
        // The muxer starts with both tracks' formats; stopped already, it cannot be stopped again by release.
        val render = ReflectionHelpers.getField<MuxRender>(transcoder, "muxRender")
        render.setOutputFormat(MuxRender.SampleType.VIDEO, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16))
        render.setOutputFormat(MuxRender.SampleType.AUDIO, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1))
        // With both formats set, onSetOutputFormat starts the muxer, which started confirms.
        render.onSetOutputFormat()
        assertTrue(render.started)
        // Stopping the MediaMuxer directly leaves release a muxer it cannot stop again.
        ReflectionHelpers.getField<MediaMuxer>(transcoder, "mediaMuxerHolder").stop()
        // release returns false and reports exactly one failure, whose message is not fixed.
        assertFalse(transcoder.release())
        assertEquals(1, events.seen.size)
        assertTrue(events.seen.single(), events.seen.single().startsWith("failed: "))
    }

    @Test
    fun muxRenderQueuesSamplesUntilTheVideoFormatIsKnown() {
        val out = File.createTempFile("mux", ".mp4")
        val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val render = MuxRender(muxer)
        render.setOutputFormat(MuxRender.SampleType.AUDIO, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1))
        // The audio format is set but the video one is not, so these three bytes are held back.
        render.writeSampleData(MuxRender.SampleType.AUDIO, ByteBuffer.wrap(byteArrayOf(1, 2, 3)), info(3, 0))
        // Without the video format the muxer cannot start yet.
        render.onSetOutputFormat()
        // Offset 1 with size 2 selects bytes 4 and 5 from [9, 4, 5, 9]. This sample is also held,
        // since the muxer has not started.
        render.writeSampleData(MuxRender.SampleType.VIDEO, ByteBuffer.wrap(byteArrayOf(9, 4, 5, 9)), info(2, 10).apply { offset = 1 })
        assertFalse(render.started)
        // Nothing reaches the file until the muxer starts.
        assertEquals(0, out.length())

        render.setOutputFormat(MuxRender.SampleType.VIDEO, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16))
        render.onSetOutputFormat()
        // Once video is known the held samples flush in arrival order: audio 1, 2, 3, then video
        // 4, 5.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), out.readBytes())
        // After the start, writes go straight to the muxer; stop and release then leave six bytes
        // in the file.
        render.writeSampleData(MuxRender.SampleType.VIDEO, ByteBuffer.wrap(byteArrayOf(6)), info(1, 20))
        muxer.stop()
        muxer.release()
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6), out.readBytes())
    }

    /**
     * Zero offset and zero flags. Offset can be changed afterwards, as the video sample does.
     */
    private fun info(size: Int, timeUs: Long) = MediaCodec.BufferInfo().apply { set(0, size, timeUs, 0) }

    companion object {
        /** Feeds Robolectric's extractor and metadata retriever with the clip's tracks and metadata, keyed by path. */
        fun feedClip(file: File): File {
            // The resource is copied so a real file exists at the path. The transform then maps
            // any file descriptor to that path, so descriptor-based opens find the same shadow
            // data.
            file.writeBytes(VideoTranscoderTest::class.java.getResourceAsStream("/video/clip.mp4")!!.readBytes())
            DataSource.setFileDescriptorTransform { _, _ -> file.path }
            val source = DataSource.toDataSource(file.path)
            val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 160, 120).apply { setInteger(MediaFormat.KEY_FRAME_RATE, 10) }
            val audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)
            // Two synthetic tracks, 4000 bytes of video and 1000 bytes of audio, registered under
            // this file's data source.
            ShadowMediaExtractor.addTrack(source, video, ByteArray(4000) { it.toByte() })
            ShadowMediaExtractor.addTrack(source, audio, ByteArray(1000) { (it * 3).toByte() })
            // Reported as 160x120, rotated 90, 1000 ms long, with audio.
            mapOf(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "160",
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "120",
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "90",
                MediaMetadataRetriever.METADATA_KEY_DURATION to "1000",
                MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO to "yes",
            ).forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
            return file
        }
    }
}
