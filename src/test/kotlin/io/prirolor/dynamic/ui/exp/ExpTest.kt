/*
 * Opens exp_dest with an ItemMedia whose file uri points at no file, and finds the ExpView by
 * searching the host fragment's views. It then drags from the view's centre by a short and a long
 * horizontal distance. After each drag the view is drawn into a bitmap, and one pixel is read as
 * the bounds indicator: green after the 10-pixel drag, red after the 350-pixel one.
 */
package io.prirolor.dynamic.ui.exp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import android.view.ViewGroup
import io.prirolor.dynamic.R
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.model.MediaType
import io.prirolor.dynamic.settle
import io.prirolor.dynamic.shot
import io.prirolor.dynamic.startApp
import io.prirolor.dynamic.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import photos.eyeq.crop.ExpView

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
class ExpTest {
    @Test
    fun expScreenShowsTheViewAndItsBoundsCheck() {
        val activity = startApp()
        settle { activity.getString(R.string.error_cert) in texts(activity.window.decorView) }
        val item = ItemMedia(1, Uri.parse("file:///none.png"), "none.png", Size(1, 1), "Camera", MediaType.IMAGE, 0, 0, 0, "png")
        activity.navController.navigate(R.id.exp_dest, ExpFragmentArgs(item).toBundle())
        val view = { activity.findViewById<ViewGroup>(R.id.main_host_fragment)?.let { find(it) } }
        // The elvis operator binds tighter than the comparison, so a view not yet found counts as
        // width 0 and settle keeps waiting.
        settle { view()?.width ?: 0 > 0 }
        val exp = view()!!
        shot(activity.window.decorView, "exp")

        // Dragging the crop square inside the rotated image lights the indicator green, far out of it red.
        drag(exp, 10f)
        assertEquals(Color.GREEN, indicator(exp))
        drag(exp, 350f)
        assertEquals(Color.RED, indicator(exp))
    }

    /**
     * Searches depth first and returns the first ExpView found, or null.
     */
    private fun find(v: android.view.View): ExpView? = v as? ExpView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /**
     * All three events share one timestamp: down at the centre, then a move and a lift at the
     * centre plus dx.
     */
    private fun drag(view: ExpView, dx: Float) {
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f; val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y, 0))
    }

    private fun indicator(view: ExpView): Int {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The indicator is read at the view's horizontal centre, 75 pixels from the top.
        return bitmap.getPixel(view.width / 2, 75)
    }
}
