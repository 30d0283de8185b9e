/*
 * Opens the player screen through openPlayer on a one-second clip served by ClipProvider under the
 * media authority and checks playback through the fragment's lifecycle, the strength slider,
 * hold-to-compare, play and pause, and a failing export. player reads the fragment's private
 * ExoPlayer by reflection. The strength test swaps in a processor from DynamicProcessorTest and
 * compares the values it writes with those of a fresh processor run at the expected strength.
 * ClipProvider copies a clip resource to a temp file on first use and answers every query and open
 * with it.
 */
package io.prirolor.dynamic.ui.player

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.material.slider.Slider
import io.prirolor.dynamic.R
import io.prirolor.dynamic.settle
import io.prirolor.dynamic.startApp
import io.prirolor.dynamic.tap
import io.prirolor.dynamic.texts
import io.prirolor.dynamic.ui.main.MainActivity
import io.prirolor.eglx.transcoder.VideoTranscoderTest
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import photos.eyeq.dynamic.DynamicProcessorTest

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerTest {

    @Test
    fun playerOpensWithItsArgsAndPlays() {
        val (activity, fragment) = openPlayer()
        val player = fragment.player()
        // The 1000 ms clip plays through, so ENDED is the state to wait for.
        settle { player.playbackState == Player.STATE_ENDED }

        assertEquals(R.id.player_dest, activity.navController.currentDestination?.id)
        assertEquals(ClipProvider.uri, player.currentMediaItem?.localConfiguration?.uri)
        assertEquals(1000L, player.duration)
        assertEquals(Player.STATE_ENDED, player.playbackState)

        // Leaving the screen stops the player; coming back prepares it again.
        fragment.parentFragmentManager.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow()
        // Capping the fragment at STARTED stops the player, which returns it to IDLE.
        assertEquals(Player.STATE_IDLE, player.playbackState)
        fragment.parentFragmentManager.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow()
        settle { player.playbackState == Player.STATE_ENDED }
        assertEquals(Player.STATE_ENDED, player.playbackState)
    }

    @Test
    fun strengthCompareAndPlayPauseControls() {
        val (activity, fragment) = openPlayer()
        // A processor with a manager (licence still refused), built directly: the app's own has none.
        fragment.dynamicProcessor = DynamicProcessorTest.processor(skipFrames = 0)
        val frame = DynamicProcessorTest.frame(200, 120, 60)
        // The returned outputs hold the global array that later inferences fill, so the test
        // watches it.
        val outputs = fragment.dynamicProcessor.processVideoFrameDebug(frame, 1f)
        // Each call builds a new processor and returns the global values it yields at the given
        // strength.
        val expected = { strength: Float -> DynamicProcessorTest.processor(0).processVideoFrame(frame, strength)!!.global.toList() }
        // Filling with NaN marks the old values stale; settle then needs a non-NaN first value
        // that is unchanged between two reads about 50 ms apart.
        val infer = {
            outputs.global.fill(Float.NaN)
            fragment.onInference(frame)
            // Done once the shared outputs are filled and stay the same.
            var last = emptyList<Float>()
            settle { outputs.global.toList().let { now -> (now == last && !now[0].isNaN()).also { last = now; Thread.sleep(50) } } }
            last
        }
        // The screen starts at strength 0.8.
        assertEquals(expected(0.8f), infer())

        val slider = activity.findViewById<Slider>(R.id.strength_slider)
        // Touching a quarter of the way across moves the slider below 80; its value over 100 gives
        // the strength, so a value of 25 would mean 0.25.
        touch(slider, MotionEvent.ACTION_DOWN, slider.width / 4f)
        touch(slider, MotionEvent.ACTION_UP, slider.width / 4f)
        assertTrue(slider.value < 80f)
        assertEquals(expected(slider.value.toInt() / 100f), infer())

        // Holding the video compares with the unprocessed frame (strength 0); letting go restores.
        val video = activity.findViewById<View>(R.id.player_view)
        touch(video, MotionEvent.ACTION_DOWN, 10f)
        assertEquals(expected(0f), infer())
        touch(video, MotionEvent.ACTION_UP, 10f)
        assertEquals(expected(slider.value.toInt() / 100f), infer())

        val player = fragment.player()
        val playPause = activity.findViewById<ImageView>(R.id.btn_play_pause)
        settle { player.playbackState == Player.STATE_ENDED }
        // Pressing play after the clip ended sets playWhenReady and shows the pause icon.
        playPause.performClick()
        assertTrue(player.playWhenReady)
        assertEquals(R.drawable.ic_pause, shadowOf(playPause.drawable).createdFromResId)
        // Small steps: settle's last second would play the 1 s clip to its end.
        repeat(500) { if (!player.isPlaying) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); Thread.sleep(10) } }
        assertTrue(player.isPlaying)
        playPause.performClick()
        assertFalse(player.playWhenReady)
        assertEquals(R.drawable.ic_play_circle, shadowOf(playPause.drawable).createdFromResId)
    }

    @Test
    fun exportFailureIsReportedOnTheScreen() {
        val (activity, fragment) = openPlayer()
        VideoTranscoderTest.feedClip(ClipProvider.clip)
        val export = activity.findViewById<View>(R.id.btn_export)
        tap(export)
        // Waits for the toast that carries the export error.
        settle { ShadowToast.getTextOfLatestToast() != null }

        // Robolectric's MediaCodec has no input surface for the encoder, so the export fails there.
        assertEquals("createInputSurface(...) must not be null", ShadowToast.getTextOfLatestToast())
        // After the failure the loading overlay is hidden and the export button works again.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.load_overlay).visibility)
        assertTrue(export.isEnabled)
        // No completion follows the failure: the overlay never turns to "Saved".
        settle { true }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.save_done).visibility)
        assertEquals(activity.getString(R.string.video_processing), activity.findViewById<TextView>(R.id.save_msg).text)
        val folder = File(Environment.getExternalStorageDirectory(), "Radiant Photo")
        // The export still leaves exactly one .mp4 in the folder, named with an eight-digit and a
        // six-digit stamp.
        assertTrue(folder.list()!!.single().matches(Regex("Radiant_Photo_\\d{8}_\\d{6}\\.mp4")))
    }

    /**
     * Sends a single touch at x on the view's vertical middle, then lets queued work run.
     */
    private fun touch(view: View, action: Int, x: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.height / 2f, 0))
        settle { true }
    }
}

/** The device's MediaStore row for the test clip: its _data path, and the file itself. */
class ClipProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Whatever the URI, the cursor holds one row whose DATA column is the clip's absolute path.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(clip.absolutePath)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "video/mp4"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * Copied from the clip.mp4 resource on first access and reused after that.
         */
        val clip: File by lazy {
            File.createTempFile("clip", ".mp4").apply {
                outputStream().use { out -> ClipProvider::class.java.getResourceAsStream("/video/clip.mp4")!!.copyTo(out) }
            }
        }
        /**
         * Lies under the media authority, so it resolves to ClipProvider once openPlayer registers
         * it.
         */
        val uri: Uri = Uri.parse("content://media/external/video/media/1")
    }
}

/** Launches the app, waits for the launch to end on the licence refusal, then opens the player on the clip. */
fun openPlayer(): Pair<MainActivity, PlayerFragment> {
    // Registers ClipProvider as the media authority so the clip URI opens the temp file.
    Robolectric.setupContentProvider(ClipProvider::class.java, "media")
    val activity = startApp()
    val error = activity.getString(R.string.error_cert)
    // Waits for the launch to end on the certificate error before navigating, so it cannot pull
    // the app away from the player.
    settle { error in texts(activity.window.decorView) }
    // The clip URI travels as a string in the player's navigation arguments.
    activity.navController.navigate(R.id.player_dest, PlayerFragmentArgs(ClipProvider.uri.toString()).toBundle())
    settle { activity.navController.currentDestination?.id == R.id.player_dest }
    val host = activity.supportFragmentManager.primaryNavigationFragment!!
    // The first child of the nav host fragment is taken to be the player just navigated to.
    return activity to host.childFragmentManager.fragments.first() as PlayerFragment
}

/**
 * Reads the fragment's private player field by reflection.
 */
fun PlayerFragment.player(): ExoPlayer =
    PlayerFragment::class.java.getDeclaredField("player").apply { isAccessible = true }.get(this) as ExoPlayer
