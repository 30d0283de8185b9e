/*
 * Opens crop_x_dest from home with a 600x400 all-green PNG wrapped in ItemMedia, and checks that
 * its MatrixDrawable holds the full 600-pixel bitmap. A corner drag through
 * dragCornerInKeepsTheFramedRegion then sets the width of the region that Done must produce. A
 * square crop must keep green at its centre. The overlay's cropRect is read by reflection, and the
 * result view shows each crop.
 */
package io.prirolor.dynamic.ui.cropx

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Size
import android.widget.ImageView
import io.prirolor.dynamic.R
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.model.MediaType
import io.prirolor.dynamic.settle
import io.prirolor.dynamic.shot
import io.prirolor.dynamic.startApp
import io.prirolor.dynamic.texts
import io.prirolor.dynamic.ui.crop.dragCornerInKeepsTheFramedRegion
import io.prirolor.dynamic.ui.home.HomeFragmentDirections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import photos.eyeq.crop.model.MatrixDrawable
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class CropXTest {
    @Test
    fun homeActionOpensTheImageAndCropShowsTheResult() {
        val activity = startApp()
        settle { activity.getString(R.string.error_cert) in texts(activity.window.decorView) }
        val file = File(activity.cacheDir, "x.png")
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
            .let { b -> file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val item = ItemMedia(1, Uri.fromFile(file), "x.png", Size(600, 400), "Camera", MediaType.IMAGE, 0, 0, file.length(), "png")

        // Home is navigated to first, so actionCropX is issued from the destination that defines
        // it.
        activity.navController.navigate(R.id.home_dest)
        settle { true }
        activity.navController.navigate(HomeFragmentDirections.actionCropX(item))
        val matrix = { activity.findViewById<ImageView>(photos.eyeq.xcrop.R.id.matrix) }
        settle { matrix()?.drawable != null }
        assertEquals(R.id.crop_x_dest, activity.navController.currentDestination?.id)
        assertEquals(600, (matrix().drawable as MatrixDrawable).bitmap.width)
        shot(activity.window.decorView, "crop_x")

        // A finger drags the frame's top-left corner inward, through the screen: Done crops that smaller region.
        val result = activity.findViewById<ImageView>(R.id.result_view)
        val overlay = activity.findViewById<android.view.View>(photos.eyeq.xcrop.R.id.overlay)
        // kept is in drawable pixels, and the drawable's bitmap is the 600-pixel source itself. So
        // kept's width compares directly with the result bitmap's width.
        val kept = dragCornerInKeepsTheFramedRegion(activity, overlay, matrix()) { ReflectionHelpers.getField(overlay, "cropRect") }
        activity.findViewById<android.view.View>(R.id.btn_crop).performClick()
        settle { result.drawable != null }
        assertEquals(kept.width(), (result.drawable as BitmapDrawable).bitmap.width.toFloat(), 2f)
        // Tapping the result hides it before the second crop.
        result.performClick()
        assertFalse(result.isShown)

        activity.findViewById<android.view.View>(R.id.aspect_square).performClick()
        activity.findViewById<android.view.View>(R.id.btn_crop).performClick()
        settle { result.drawable != null }
        val bitmap = (result.drawable as BitmapDrawable).bitmap
        assertNotNull(bitmap)
        // The whole source is one green, so the centre of any crop taken from it must be green.
        assertEquals(Color.GREEN, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
    }
}
