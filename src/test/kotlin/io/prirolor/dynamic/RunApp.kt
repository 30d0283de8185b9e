package io.prirolor.dynamic

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.content.Intent
import com.google.firebase.provider.FirebaseInitProvider
import com.google.firebase.sessions.SessionLifecycleService
import io.prirolor.dynamic.host.AndroidKeyStoreProvider
import io.prirolor.dynamic.ui.main.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/** The program's start: runs the real app (MainActivity) in one Robolectric session through JUnitCore. */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(AppSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSession {
    @Test
    fun run() {
        val activity = startApp()
        val root = activity.window.decorView
        settle { texts(root).any { it.isNotBlank() && it != activity.getString(R.string.app_name) } }
        dump(root, 0)
        shot(root, "app")
    }
}

/**
 * Plays the parts of the device that Robolectric leaves out: a key store for the encrypted settings, the
 * binding of the manifest's Firebase sessions service, and its FirebaseInitProvider, which Robolectric does
 * not start before the app runs.
 */
fun hostApp() {
    // Robolectric's native runtime sets up its NIO classes on first use; that first use is kept on the main thread,
    // as its set-up from a background thread (a decoder's, or a tapped button's ripple) has aborted the JVM
    // (JniConstants: Class not found: java/nio/FloatBuffer).
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
    AndroidKeyStoreProvider.install()
    // On a device the platform's default handler ends the app on an uncaught exception; without one, Crashlytics
    // (which hands on to the handler it finds) ends the whole test JVM. This one prints it instead.
    if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
    val app = RuntimeEnvironment.getApplication()
    val sessions = Intent(app, SessionLifecycleService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(
        sessions.component, Robolectric.buildService(SessionLifecycleService::class.java, sessions).create().get().onBind(sessions))
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "io.prirolor.dynamic.firebaseinitprovider")
}

/** Launches the real MainActivity on that device. */
fun startApp(): MainActivity {
    hostApp()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Runs the main looper (and its clock) until [done] holds or the launch work has had 30 s. */
fun settle(done: () -> Boolean) {
    val end = System.nanoTime() + Duration.ofSeconds(30).toNanos()
    while (System.nanoTime() < end) {
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        if (done()) break
        Thread.sleep(20)
    }
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
}

/** A finger's tap (DOWN, UP) at [v]'s centre, sent through its window: a view laid over [v] takes it instead. */
fun tap(v: View) {
    val at = IntArray(2).also { v.getLocationInWindow(it) }
    val now = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        v.rootView.dispatchTouchEvent(MotionEvent.obtain(now, now, it, at[0] + v.width / 2f, at[1] + v.height / 2f, 0))
    }
    ShadowLooper.idleMainLooper()
}

fun texts(v: View): List<String> = when {
    !v.isShown -> emptyList()
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    v is TextView -> listOf(v.text.toString())
    else -> emptyList()
}

private fun dump(v: View, depth: Int) {
    if (v.visibility != View.VISIBLE) return
    val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
    val id = if (v.id > 0) runCatching { " #" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
    println("  ".repeat(depth) + v.javaClass.simpleName + id + text)
    if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
}

fun shot(root: View, name: String) {
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    File("target/screenshots").mkdirs()
    File("target/screenshots/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot: target/screenshots/$name.png")
}
