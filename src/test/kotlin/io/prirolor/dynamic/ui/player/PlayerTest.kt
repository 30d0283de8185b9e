package io.prirolor.dynamic.ui.player

import android.content.ContentProvider
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import io.prirolor.dynamic.R
import io.prirolor.dynamic.settle
import io.prirolor.dynamic.startApp
import io.prirolor.dynamic.texts
import io.prirolor.dynamic.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.firebase.sessions.SessionLifecycleService
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerTest {

    @Test
    fun playerOpensWithItsArgsAndPlays() {
        val (activity, fragment) = openPlayer()
        val player = fragment.player()
        settle { player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED }
        println("state=${player.playbackState} playing=${player.isPlaying} duration=${player.duration} ${activity.navController.currentDestination?.label}")
        assertEquals(R.id.player_dest, activity.navController.currentDestination?.id)
        assertEquals(1000L, player.duration)
    }
}

/** The device's MediaStore row for the test clip: its _data path, and the file itself. */
class ClipProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(clip.absolutePath)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "video/mp4"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        val clip: File by lazy {
            File.createTempFile("clip", ".mp4").apply {
                outputStream().use { out -> ClipProvider::class.java.getResourceAsStream("/video/clip.mp4")!!.copyTo(out) }
            }
        }
        val uri: Uri = Uri.parse("content://media/external/video/media/1")
    }
}

/** Launches the app, waits for the launch to end on the licence refusal, then opens the player on the clip. */
fun openPlayer(): Pair<MainActivity, PlayerFragment> {
    hostSessions()
    Robolectric.setupContentProvider(ClipProvider::class.java, "media")
    val activity = startApp()
    val error = activity.getString(R.string.error_cert)
    settle { error in texts(activity.window.decorView) }
    activity.navController.navigate(R.id.player_dest, PlayerFragmentArgs(ClipProvider.uri.toString()).toBundle())
    settle { activity.navController.currentDestination?.id == R.id.player_dest }
    val host = activity.supportFragmentManager.primaryNavigationFragment!!
    return activity to host.childFragmentManager.fragments.first() as PlayerFragment
}

/**
 * Plays the device's binding of Firebase's SessionLifecycleService (Robolectric binds services with a null
 * binder, and the sessions client's message to it then crashes the process through Crashlytics' handler).
 */
fun hostSessions() {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(app, SessionLifecycleService::class.java)
    val service = Robolectric.buildService(SessionLifecycleService::class.java, intent).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SessionLifecycleService::class.java), service.onBind(intent))
}

fun PlayerFragment.player(): ExoPlayer =
    PlayerFragment::class.java.getDeclaredMethod("getPlayer").apply { isAccessible = true }.invoke(this) as ExoPlayer
