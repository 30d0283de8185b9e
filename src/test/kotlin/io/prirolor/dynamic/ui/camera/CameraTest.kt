package io.prirolor.dynamic.ui.camera

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.slider.Slider
import io.prirolor.dynamic.R
import io.prirolor.dynamic.pfc.model.ImageStatus
import io.prirolor.dynamic.settle
import io.prirolor.dynamic.startApp
import io.prirolor.dynamic.tap
import io.prirolor.dynamic.ui.main.MainActivity
import io.prirolor.dynamic.ui.preview.PreviewFragment
import io.prirolor.dynamic.ui.preview.host
import io.prirolor.dynamic.ui.preview.refuseEditorEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import photos.eyeq.dynamic.camera.AspectRatio
import photos.eyeq.dynamic.camera.CameraConfig
import photos.eyeq.dynamic.camera.CameraPreview
import photos.eyeq.dynamic.camera.FrameGLES20
import photos.eyeq.dynamic.camera.LensFacing
import photos.eyeq.dynamic.camera.MediaStoreHost
import photos.eyeq.dynamic.camera.addAvcEncoder
import photos.eyeq.dynamic.camera.addCameras
import photos.eyeq.dynamic.camera.makeSurface
import photos.eyeq.dynamic.camera.onGlThread
import photos.eyeq.dynamic.R as CameraR

/**
 * The camera screen behind the licence check. Robolectric makes no GL surface and no camera frames:
 * the tests play the surface's creation and each drawn frame on the preview's own GL thread
 * (CameraHost), and GL itself is Robolectric's no-op GLES with a fixed read-back frame.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FrameGLES20::class])
class CameraTest {

    private lateinit var media: MediaStoreHost
    private lateinit var activity: MainActivity

    private fun openCameraScreen() {
        val app = RuntimeEnvironment.getApplication()
        addCameras(app)
        addAvcEncoder()
        media = MediaStoreHost.install()
        activity = startApp()
        activity.navController.navigate(R.id.camera_dest)
        settle { activity.findViewById<View>(R.id.camera_shutter) != null }
    }

    private fun grantPermissions() {
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PERMISSION_GRANTED })
        settle { true }
    }

    private val preview get() = activity.findViewById<CameraPreview>(CameraR.id.camera_preview)
    private val mockup get() = activity.findViewById<ImageView>(CameraR.id.camera_preview_mockup)
    private val config get() = ReflectionHelpers.getField<Lazy<CameraConfig>>(preview, "cameraConfig\$delegate").value

    /** Draws camera frames on the GL thread, letting the main thread run between them, until [done]. */
    private fun drawUntil(done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            onGlThread(preview) { it.onDrawFrame(null) }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /** Opens the screen with the permissions granted and the preview running past its first mock frame. */
    private fun openRunningCamera() {
        openCameraScreen()
        grantPermissions()
        makeSurface(preview)
        drawUntil { mockup.visibility == View.VISIBLE }
        drawUntil { mockup.visibility == View.GONE }
    }

    @Test
    fun asksPermissionsThenOpensTheCameraAndShowsTheBlurredMockFrame() {
        openCameraScreen()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(CAMERA, RECORD_AUDIO), request.requestedPermissions.toList())
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.dynamic_camera).visibility)
        grantPermissions()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dynamic_camera).visibility)

        // The surface starts CameraManagerX, which opens the session's back camera; once its session
        // is configured the first frame is held as the mock frame, blurred by the Toolkit.
        makeSurface(preview)
        drawUntil { mockup.visibility == View.VISIBLE }
        assertTrue(config.isConfigured.get())
        assertEquals("0", config.cameraId)
        val frame = (mockup.drawable as BitmapDrawable).bitmap
        val edge = frame.getPixel(frame.width / 2, frame.height / 2) and 0xff
        assertTrue("edge pixel $edge", edge in 1..254)

        // The device turned to 300 degrees lies in the 270 band: the overlay icons turn by 90.
        ViewModelProvider(host(activity)!!)[CameraViewModel::class.java].setOrientation(300)
        settle { true }
        assertEquals(90f, activity.findViewById<View>(R.id.camera_switch).rotation)
    }

    @Test
    fun shutterSavesThePhotoToMediaStoreAndShowsItsThumbnail() {
        openRunningCamera()
        tap(activity.findViewById(R.id.camera_shutter))
        settle { media.rows.values.any { it.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0 } }

        val (uri, row) = media.rows.entries.single()
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertTrue(uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        val photo = BitmapFactory.decodeFile(media.file(uri).path)
        assertEquals(config.cameraSize.width to config.cameraSize.height, photo.width to photo.height)
        settle { activity.findViewById<View>(R.id.result_preview).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.result_preview).visibility)

        // The thumbnail opens the editor with that photo (its engine refused, as the editor tests start it).
        refuseEditorEngine(activity)
        tap(activity.findViewById(R.id.result_preview))
        val images = { (host(activity) as? PreviewFragment)?.viewModel?.images }
        settle { images()?.singleOrNull()?.status == ImageStatus.SUCCEED }
        assertEquals(uri, images()!!.single().media.uri)
    }

    @Test
    fun leavingAfterThePermissionsAreRefusedThrowsNothing() {
        val thrown = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(thrown) { thrown += e } }
        openCameraScreen()
        assertEquals(80f, activity.findViewById<Slider>(R.id.strength_slider).value)
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PERMISSION_DENIED })
        settle { true }
        val executor = ReflectionHelpers.getField<ExecutorService>(ReflectionHelpers.getField<Lazy<Any>>(preview, "cameraManager\$delegate").value, "executor")

        activity.onBackPressedDispatcher.onBackPressed()
        settle { activity.navController.currentDestination?.id != R.id.camera_dest }
        // The release task shuts its executor down last, so it ends only when nothing threw.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        assertEquals(emptyList<Throwable>(), thrown)
    }

    /** A finger on the strength slider's centre moves it from the applied 80 to 50. */
    private fun assertStrengthSliderTakesAFinger() {
        val slider = activity.findViewById<Slider>(R.id.strength_slider)
        slider.value = 80f
        tap(slider)
        assertEquals(50f, slider.value)
    }

    /** Opens the settings card by its button, taps [button] on it, then closes it by its close button. */
    private fun chooseRatio(button: Int, ratio: AspectRatio) {
        val settings = activity.findViewById<View>(R.id.camera_settings)
        val strength = activity.findViewById<Slider>(R.id.strength_slider).value
        tap(activity.findViewById(R.id.btn_camera_settings))
        drawUntil { settings.visibility == View.VISIBLE && settings.alpha == 1f }
        tap(activity.findViewById(button))
        drawUntil { config.aspectRatio == ratio }
        assertEquals(ratio, config.aspectRatio)
        assertEquals(strength, activity.findViewById<Slider>(R.id.strength_slider).value)
        tap(activity.findViewById(CameraR.id.btn_close))
        drawUntil { settings.visibility == View.GONE && mockup.visibility == View.GONE }
        assertEquals(View.GONE, settings.visibility)
    }

    @Test
    fun ratioLensAndModeControlsChangeTheCameraConfig() {
        openRunningCamera()
        assertEquals(AspectRatio.ASP_4x3, config.aspectRatio)
        assertStrengthSliderTakesAFinger()

        // 16:9 from the settings panel: the preview is re-laid out at 16:9 and the config follows.
        chooseRatio(CameraR.id.aspect_16x9, AspectRatio.ASP_16x9)
        assertEquals("W,16:9", (activity.findViewById<View>(R.id.dynamic_camera).layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)
        assertStrengthSliderTakesAFinger()

        // The lens switch reopens the camera on the front lens.
        tap(activity.findViewById(R.id.camera_switch))
        drawUntil { config.lensFacing == LensFacing.FRONT && config.isConfigured.get() }
        assertEquals("1", config.cameraId)

        // Back to 4:3 (the card opened over the 16:9 controls), then video mode: the settings button goes and video records at 16:9.
        chooseRatio(CameraR.id.aspect_4x3, AspectRatio.ASP_4x3)
        tap(activity.findViewById(CameraR.id.video))
        drawUntil { config.aspectRatio == AspectRatio.ASP_16x9 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_camera_settings_frame).visibility)
        assertEquals(AspectRatio.ASP_16x9, config.aspectRatio)
        assertStrengthSliderTakesAFinger()
    }
}
