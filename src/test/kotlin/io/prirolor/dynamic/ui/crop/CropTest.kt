/*
 * Drives the crop screen (crop_dest) through MainActivity, with a generated PNG whose left half is
 * red and right half is blue. The tests click the aspect chips and the rotate, flip and reset
 * buttons, then call CropImageView.getCroppedImage to check size, ratio and which half lands
 * where. Another test drags a frame corner through the window. openCrop has to run after start,
 * because it navigates the activity's NavController and binds the view of the fragment that host()
 * finds. dragCornerInKeepsTheFramedRegion, at the end of the file, is shared with CropXTest.
 */
package io.prirolor.dynamic.ui.crop

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.util.Size
import android.widget.ImageView
import androidx.fragment.app.Fragment
import io.prirolor.dynamic.R
import io.prirolor.dynamic.databinding.FragmentCropBinding
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.model.MediaType
import io.prirolor.dynamic.settle
import io.prirolor.dynamic.shot
import io.prirolor.dynamic.startApp
import io.prirolor.dynamic.texts
import io.prirolor.dynamic.ui.main.MainActivity
import android.view.View
import android.widget.TextView
import androidx.navigation.NavDirections
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import photos.eyeq.xcrop.CropImageView
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class CropTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = startApp()
        // Each test waits until the certificate error text is on screen, so every navigation
        // starts from the same settled launch.
        settle { activity.getString(R.string.error_cert) in texts(activity.window.decorView) }
    }

    @Test
    fun squareCropGoesBackToTheCallerAndDismissIsRemembered() {
        val uri = image()
        // The editor (preview_batch_dest) is the caller; launch_dest stands in for it here.
        val binding = openCrop(uri)
        // The aspect chips are read in child order, so a reordered layout fails here as well as a
        // renamed chip.
        assertEquals(listOf("Original", "None", "Square", "3:2", "4:3", "5:4", "7:5", "16:9", "16:10"),
            (0 until binding.aspectGroup.childCount).map { (binding.aspectGroup.getChildAt(it) as TextView).text.toString() })
        shot(activity.window.decorView, "crop")
        // Opening crop shows a dialog. Its dismiss button must both close it and clear the view
        // model's showDialog flag.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btn_dismiss).performClick()
        assertFalse(dialog.isShowing)
        assertFalse((host() as CropFragment).viewModel.showDialog)

        binding.aspectSquare.performClick()
        settle { true }
        binding.btnCrop.performClick()
        // The test waits only until crop_dest is left, then requires the back stack to return to
        // launch_dest, the destination current when crop was opened.
        settle { activity.navController.currentDestination?.id != R.id.crop_dest }
        assertEquals(R.id.launch_dest, activity.navController.currentDestination?.id)
    }

    @Test
    fun controlsShapeTheCroppedBitmap() {
        val binding = openCrop(image())
        // Each click is followed by settle, so the control's effect is applied before the next
        // crop is read.
        fun tap(v: android.view.View) { v.performClick(); settle { true } }
        fun cropped() = runBlocking { binding.cropX.getCroppedImage()!! }
        fun ratio(b: Bitmap) = b.width.toFloat() / b.height
        // Two pixels of slack absorb rounding between view and bitmap coordinates.
        fun assertSize(w: Int, h: Int, b: Bitmap) { assertTrue("${b.width}x${b.height}", abs(b.width - w) <= 2 && abs(b.height - h) <= 2) }

        // With no control touched, the frame covers the whole 1200x800 image.
        assertSize(1200, 800, cropped())
        tap(binding.aspectSquare)
        // The square must hold both halves, red at its left edge and blue at its right. A centred
        // 800-wide square, for example, spans x 200 to 1000 across the split at 600.
        cropped().let { assertEquals(it.width, it.height); assertEquals(Color.RED, it.getPixel(5, 5)); assertEquals(Color.BLUE, it.getPixel(it.width - 5, 5)) }
        tap(binding.aspect16x9)
        assertEquals(16f / 9, ratio(cropped()), 0.01f)
        // The vertical button swaps the chosen ratio, so 16:9 becomes 9:16.
        tap(binding.btnAspectVertical)
        assertEquals(9f / 16, ratio(cropped()), 0.01f)
        // Reset brings the image's own orientation back with its chip labels.
        tap(binding.aspectSquare)
        // Reset is pressed with Square chosen, and it must still restore the full 1200x800 frame.
        tap(binding.btnReset)
        assertSize(1200, 800, cropped())
        assertEquals("16:9", binding.aspect16x9.text.toString())
        assertTrue(binding.btnAspectHorizontal.isActivated)
        // A quarter turn with the frame turned upright: the whole image with its sides swapped (right half on top).
        tap(binding.btnRotate90)
        tap(binding.btnAspectVertical)
        // After the turn the crop is 800x1200 within two pixels, so the whole image is kept.
        cropped().let { assertSize(800, 1200, it); assertEquals(Color.BLUE, it.getPixel(400, 5)); assertEquals(Color.RED, it.getPixel(400, 1195)) }
        tap(binding.btnAspectHorizontal)
        tap(binding.btnReset)
        cropped().let { assertSize(1200, 800, it); assertEquals(Color.RED, it.getPixel(5, 400)) }
        // The flip mirrors the image left to right, so blue is now at the left edge and red at the
        // right.
        tap(binding.btnFlip)
        cropped().let { assertSize(1200, 800, it); assertEquals(Color.BLUE, it.getPixel(5, 400)); assertEquals(Color.RED, it.getPixel(1195, 400)) }
        tap(binding.btnReset)
        assertEquals(Color.RED, cropped().getPixel(5, 400))
        // A fine rotation zooms the image so that the frame stays inside it: no empty corners.
        binding.rotation.value = 10f
        settle { true }
        assertEquals("10°", binding.rotationValue.text)
        // The ratio stays at the image's 1.5 (1200/800). The four probes, 3 or 4 pixels in from
        // each corner, must be fully opaque, which rules out empty corners.
        cropped().let { b ->
            assertEquals(1.5f, ratio(b), 0.01f)
            listOf(b.getPixel(3, 3), b.getPixel(b.width - 4, 3), b.getPixel(3, b.height - 4), b.getPixel(b.width - 4, b.height - 4))
                .forEach { assertEquals(0xFF, Color.alpha(it)) }
        }
    }

    @Test
    fun framesThatRoundPastTheBitmapCropTheFramedRegionAndLeaveTheFrame() {
        // Each call crops again from the frame as it stands at that moment.
        fun cropped(binding: FragmentCropBinding) = runBlocking { binding.cropX.getCroppedImage()!! }
        // Two crops in a row must match in size, which shows the first crop left the frame as it
        // found it.
        fun twice(binding: FragmentCropBinding, ratio: Float) {
            val first = cropped(binding)
            assertEquals(ratio, first.width.toFloat() / first.height, 0.01f)
            val second = cropped(binding)
            assertEquals(first.width to first.height, second.width to second.height)
        }
        // A quarter turn, then the upright frame: the rounded frame asks for more than the turned bitmap.
        openCrop(image(1000, 500)).let { binding ->
            binding.btnRotate90.performClick(); settle { true }
            binding.btnAspectVertical.performClick(); settle { true }
            twice(binding, 0.5f)
        }
        // For a 420x260 image, the square frame can be at most 260 on a side.
        openCrop(image(420, 260)).let { binding ->
            binding.aspectSquare.performClick(); settle { true }
            twice(binding, 1f)
        }
    }

    @Test
    fun aCornerDraggedInKeepsTheFramedRegionAndDoneCropsIt() {
        val binding = openCrop(image(1000, 700))
        binding.aspect16x9.performClick()
        settle { true }
        val preview = preview()!!
        val overlay = binding.cropX.findViewById<photos.eyeq.xcrop.view.OverlayView>(photos.eyeq.xcrop.R.id.overlay)
        val kept = dragCornerInKeepsTheFramedRegion(activity, overlay, preview) { overlay.cropRect }
        // kept is measured in drawable pixels, so it is scaled to the 1000-pixel source. A
        // drawable 500 wide, for example, gives a scale of 2.
        val scale = 1000f / preview.drawable.intrinsicWidth
        val cropped = runBlocking { binding.cropX.getCroppedImage()!! }
        assertEquals(kept.width() * scale, cropped.width.toFloat(), 2f)
        assertEquals(kept.height() * scale, cropped.height.toFloat(), 2f)
    }

    /**
     * Builds the directions inline: crop_dest as the action id, with the uri's string as
     * CropFragmentArgs.
     */
    private fun openCrop(uri: Uri) = openCrop(object : NavDirections {
        override val actionId = R.id.crop_dest
        override val arguments = CropFragmentArgs(uri.toString()).toBundle()
    })

    private fun openCrop(directions: NavDirections): FragmentCropBinding {
        activity.navController.navigate(directions)
        // Binding waits until the preview has a drawable and a non-zero width, so later reads of
        // frame and matrix use a laid-out view.
        settle { preview()?.drawable != null && preview()!!.width > 0 }
        return FragmentCropBinding.bind(host().requireView())
    }

    /**
     * Returns the primary navigation fragment of main_host_fragment, which is the current
     * destination. The !! throws if either is missing.
     */
    private fun host(): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.main_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    /**
     * Both lookups are null-safe, so settle can poll before the crop view exists.
     */
    private fun preview() = activity.findViewById<CropImageView>(R.id.crop_x)?.findViewById<ImageView>(photos.eyeq.xcrop.R.id.preview)

    /** A 1200x800 PNG (or [width]x[height]): red left half, blue right half. */
    private fun image(width: Int = 1200, height: Int = 800): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLUE)
        // Red fills x below width/2 and blue the rest; for 1200 that is x 0 to 599. An odd width
        // leaves the blue half one pixel wider.
        for (y in 0 until height) for (x in 0 until width / 2) bitmap.setPixel(x, y, Color.RED)
        // The file is named by width, so images of different widths do not overwrite each other,
        // while a repeated width reuses its file.
        val file = File(activity.cacheDir, "in$width.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }
}

/**
 * Drags the crop frame ([frameOf], in [overlay]) by its top-left corner inward through the window and lifts: the part
 * of [image] under the frame at the lift stays under it once the frame has grown back. Returns that part, in the pixels
 * of [image]'s drawable.
 */
fun dragCornerInKeepsTheFramedRegion(activity: Activity, overlay: View, image: ImageView, frameOf: () -> RectF): RectF {
    // Maps the current frame into drawable pixels by removing the image's padding and applying the
    // inverse of its imageMatrix. It is recomputed on each call, so it reflects the matrix of that
    // moment.
    val framed = {
        val inverse = Matrix().also { image.imageMatrix.invert(it) }
        RectF(frameOf()).apply { offset(-image.paddingLeft.toFloat(), -image.paddingTop.toFloat()); inverse.mapRect(this) }
    }
    // The frame is copied once, so every touch point is placed relative to where the frame
    // started.
    val frame = RectF(frameOf())
    // Events go to the decor view in window coordinates, so the overlay's window offset is added
    // to each point.
    val at = IntArray(2).also { overlay.getLocationInWindow(it) }
    lateinit var lifted: RectF
    // The drag presses at the top-left corner, moves to 20% and then 40% of the frame's width and
    // height inward, and lifts at 40%. For a 300-wide frame, the x offsets are 0, 60, 120 and 120.
    listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.2f, MotionEvent.ACTION_MOVE to 0.4f, MotionEvent.ACTION_UP to 0.4f).forEach { (action, f) ->
        if (action == MotionEvent.ACTION_UP) lifted = framed()
        val now = SystemClock.uptimeMillis()
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
            at[0] + frame.left + frame.width() * f, at[1] + frame.top + frame.height() * f, 0))
    }
    // Settling lets the frame grow back after the lift.
    settle { true }
    val kept = framed()
    // Each edge of the region must stay within 1.5 drawable pixels of where it was at the lift.
    listOf(lifted.left to kept.left, lifted.top to kept.top, lifted.right to kept.right, lifted.bottom to kept.bottom)
        .forEach { (before, after) -> assertEquals("$lifted -> $kept", before, after, 1.5f) }
    return kept
}
