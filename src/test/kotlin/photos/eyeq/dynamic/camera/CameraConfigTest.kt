/*
 * Checks CameraConfig against the cameras and AVC encoder registered by addCameras and
 * addAvcEncoder. The first test follows a successful init, the size it picks, how setAspectRatio
 * changes that size, and how lensFacing changes the camera id. The second shows that init throws
 * when no encoder is listed, and throws again when only 4:3 sizes (1440x1080, 640x480) are
 * available.
 */
package photos.eyeq.dynamic.camera

import android.hardware.camera2.CameraManager
import android.util.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CameraConfigTest {

    /**
     * Both are getters, so every access reads the current application and its CameraManager.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val manager get() = context.getSystemService(CameraManager::class.java)

    @Test
    fun initPicksTheLargestSizePerRatioUnderTheCapAndRatioFollowsTheLayout() {
        addAvcEncoder()
        addCameras(context, listOf(Size(3840, 2160), Size(1920, 1080), Size(1280, 720), Size(1440, 1080), Size(640, 480), Size(1000, 1000)))
        val config = CameraConfig()

        // Only the first init returns true; a second call on an initialized config returns false.
        assertTrue(config.init(manager))
        assertFalse(config.init(manager))
        // 3840x2160 is over the 1080x1920 cap; sizes are kept portrait (swapped).
        assertEquals("0", config.cameraId)
        // 3840x2160 is over the cap, so the largest 4:3 size, 1440x1080, is picked and swapped to
        // portrait.
        assertEquals(Size(1080, 1440), config.cameraSize)
        // 1080x1920 selects the 16:9 size 1920x1080 in portrait. The call returns true because the
        // size changed, and the codec size follows.
        assertTrue(config.setAspectRatio(1080, 1920))
        assertEquals(Size(1080, 1920), config.cameraSize)
        assertEquals(Size(1080, 1920), config.getCodecSize())
        // 720x1280 has the same ratio as the current one, so nothing changes and false is
        // returned.
        assertFalse(config.setAspectRatio(720, 1280))
        config.lensFacing = LensFacing.FRONT
        assertEquals("1", config.cameraId)
        assertTrue(config.isSupportsFocus && config.isSupportsExposure)
        // A 1:1 ratio throws even though a 1000x1000 size is listed.
        assertThrows(IllegalStateException::class.java) { config.setAspectRatio(1000, 1000) }
    }

    @Test
    fun initFailsWithoutAnEncoderOrWithoutASizeForEachRatio() {
        addCameras(context, listOf(Size(1440, 1080), Size(640, 480)))
        // The failure message must begin with "NO media codec".
        val noEncoder = assertThrows(IllegalStateException::class.java) { CameraConfig().init(manager) }
        assertTrue(noEncoder.message.orEmpty(), noEncoder.message.orEmpty().startsWith("NO media codec"))
        addAvcEncoder()
        val config = CameraConfig()
        assertThrows(IllegalStateException::class.java) { config.init(manager) }
        assertFalse(config.isInitialized)
    }
}
