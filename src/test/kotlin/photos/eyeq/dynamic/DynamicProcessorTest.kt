package photos.eyeq.dynamic

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The app's launch never hands DynamicProcessor a licence (the keys document is refused), so its
 * processVideoFrame runs without a manager and returns the outputs untouched. These tests build the
 * processor directly with test credentials: the manager then exists, its certificate check still
 * refuses (no days left), and the frame work is the stand-in's.
 */
@RunWith(RobolectricTestRunner::class)
class DynamicProcessorTest {

    @Test
    fun videoFramesGiveOutputsThatFollowTheFrameAndTheStrength() {
        val processor = processor(skipFrames = 0)
        assertEquals(0, processor.getDaysLeft())

        val dark = processor.processVideoFrame(frame(40, 60, 90), 1f)!!.global.copyOf()
        val bright = processor.processVideoFrame(frame(220, 180, 90), 1f)!!.global.copyOf()
        val half = processor.processVideoFrame(frame(220, 180, 90), 0.5f)!!.global.copyOf()
        val none = processor.processVideoFrame(frame(220, 180, 90), 0f)!!

        assertFalse(dark.contentEquals(bright))
        assertFalse(bright.contentEquals(half))
        // Strength 0 is the identity curve: w = 1, b = 0 everywhere.
        assertTrue(none.global.toList().chunked(2).all { (w, b) -> w == 1f && b == 0f })
        assertTrue(none.local.toList().chunked(2).all { (w, b) -> w == 1f && b == 0f })
    }

    @Test
    fun inferenceRunsEverySkipFramesAndAfterAReset() {
        val processor = processor(skipFrames = 4)
        val runs = (0 until 6).map { processor.processVideoFrame(frame(it * 30, 90, 90), 1f) != null }
        assertEquals(listOf(true, false, false, false, true, false), runs)
        processor.resetDeflicker()
        assertNotNull(processor.processVideoFrame(frame(10, 10, 10), 1f))
        // The transcoder always gets the last outputs, also on skipped frames.
        assertNull(processor.processVideoFrame(frame(10, 10, 10), 1f))
        assertNotNull(processor.processTranscoderFrame(frame(10, 10, 10)))

        assertThrows(IllegalStateException::class.java) { processor.setDeflickerParams(4, 1.5f, 0f) }
    }

    @Test
    fun withoutALicenceNothingIsComputed() {
        val processor = DynamicProcessor(RuntimeEnvironment.getApplication())
        assertThrows(IllegalStateException::class.java) { processor.init(false) }
        assertFalse(processor.isInitialized)
        assertEquals(-1, processor.getDaysLeft())
        val outputs = processor.processVideoFrame(frame(200, 100, 50), 1f)!!
        assertTrue(outputs.global.all { it == 0f } && outputs.fusion.all { it == 0f })
        assertSame(outputs, processor.processVideoFrameDebug(frame(10, 100, 50), 1f))
    }

    companion object {
        fun processor(skipFrames: Int) = DynamicProcessor(RuntimeEnvironment.getApplication()).apply {
            setLicence("test-key", "test-cert")
            setDeflickerParams(skipFrames, 0f, 0f)
            init(false)
        }

        /** A 256x256 RGBA frame: a gradient from (r, g, b) at the top to half of it at the bottom. */
        fun frame(r: Int, g: Int, b: Int): ByteBuffer =
            ByteBuffer.allocateDirect(256 * 256 * 4).order(ByteOrder.nativeOrder()).apply {
                for (y in 0 until 256) for (x in 0 until 256) {
                    val k = 1 - y / 512f
                    put((r * k).toInt().toByte()); put((g * k).toInt().toByte()); put((b * k).toInt().toByte()); put(-1)
                }
                rewind()
            }
    }
}
