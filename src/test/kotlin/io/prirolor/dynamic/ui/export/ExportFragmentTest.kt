/*
 * Seeds TestMediaStore with three photos carrying shared EXIF tags plus a per-photo description.
 * The PerfectlyClear returned by refuseEditorEngine must mark all three SUCCEED before export_dest
 * is opened with the same items. The tests press save or share, then check MediaStore rows, copied
 * EXIF, the FileProvider share intent, per-image progress steps and ExportViewModel's exportInfo.
 * forgetFileProviderRoots runs after each test.
 */
package io.prirolor.dynamic.ui.export

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.util.Size
import android.view.View
import android.view.WindowManager
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import io.prirolor.dynamic.R
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.pfc.PerfectlyClear
import io.prirolor.dynamic.pfc.model.ImageStatus
import io.prirolor.dynamic.settle
import io.prirolor.dynamic.startApp
import io.prirolor.dynamic.texts
import io.prirolor.dynamic.ui.export.model.ExportStatus
import io.prirolor.dynamic.ui.main.MainActivity
import io.prirolor.dynamic.ui.preview.PreviewViewModel
import io.prirolor.dynamic.ui.preview.refuseEditorEngine
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Behind the licence: the launch ends on the certificate error, then the test plays the editor's part
 * (PreviewViewModel.setBatch, as the preview screen does before action_export) and opens export_dest itself.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportFragmentTest {
    private lateinit var activity: MainActivity
    private lateinit var media: TestMediaStore
    private lateinit var items: List<ItemMedia>
    private lateinit var perfectlyClear: PerfectlyClear
    /**
     * Every photo gets these tags, and each also gets its own description, so EXIF copied from the
     * wrong source shows up as a mismatch.
     */
    private val tags = mapOf(
        ExifInterface.TAG_MAKE to "Prirolor",
        ExifInterface.TAG_MODEL to "Test Camera",
        ExifInterface.TAG_DATETIME_ORIGINAL to "2024:05:06 07:08:09",
    )

    /**
     * Reads the current destination and casts it to ExportFragment; the cast throws if another
     * screen is current.
     */
    private val fragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.main_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as ExportFragment

    @Before
    fun openExportBehindTheLicence() {
        activity = startApp()
        settle { activity.getString(R.string.error_cert) in texts(activity.window.decorView) }
        media = TestMediaStore.install()
        items = listOf(0xFF8040, 0x40C060, 0x3050E0).mapIndexed { i, rgb ->
            media.addPhoto("IMG_${i + 1}.jpg", rgb, tags + (ExifInterface.TAG_IMAGE_DESCRIPTION to "photo ${i + 1}"))
        }
        perfectlyClear = refuseEditorEngine(activity)
        ViewModelProvider(activity)[PreviewViewModel::class.java].setBatch(items, Size(24, 18))
        // Waiting for three SUCCEED results means export starts from finished edits.
        settle { perfectlyClear.result.value?.count { it.status == ImageStatus.SUCCEED } == 3 }
        activity.navController.navigate(R.id.export_dest, ExportFragmentArgs(items.toTypedArray()).toBundle())
        // Setup is complete only when save_rv lists all three items.
        settle { fragment.view?.findViewById<RecyclerView>(R.id.save_rv)?.adapter?.itemCount == 3 }
    }

    @After
    fun leaveNoFileProviderRoots() = TestMediaStore.forgetFileProviderRoots()

    private fun click(id: Int) = fragment.requireView().findViewById<View>(id).performClick()

    /** Mean difference of the colour channels, in levels of 255; a JPEG round trip alone stays near 1. */
    private fun meanDifference(a: Bitmap, b: Bitmap): Double {
        var sum = 0L
        for (y in 0 until a.height) for (x in 0 until a.width) {
            val p = a.getPixel(x, y); val q = b.getPixel(x, y)
            sum += abs(Color.red(p) - Color.red(q)) + abs(Color.green(p) - Color.green(q)) + abs(Color.blue(p) - Color.blue(q))
        }
        return sum / (3.0 * a.width * a.height)
    }

    private fun savedPhotos() = media.saved(originals = 3).values.toList()

    @Test
    fun saveWritesCorrectedPhotosWithTheirExifThenOffersHome() {
        val window = activity.window
        // FLAG_KEEP_SCREEN_ON is set while export is shown; the home test checks that it is
        // cleared afterwards.
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        click(R.id.btn_save)
        // A save counts as finished when its dialog shows.
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }

        val saved = savedPhotos()
        assertEquals(listOf("IMG_1_Radiant_Photo.jpg", "IMG_2_Radiant_Photo.jpg", "IMG_3_Radiant_Photo.jpg"),
            saved.map { it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) })
        saved.forEach {
            assertEquals("Pictures/Radiant Photo", it.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            assertEquals(0, it.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        }
        items.forEachIndexed { i, item ->
            val out = media.file(Uri.parse("content://media/external/images/media/${4 + i}"))
            val exif = ExifInterface(out)
            assertEquals("Prirolor", exif.getAttribute(ExifInterface.TAG_MAKE))
            assertEquals("2024:05:06 07:08:09", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
            assertEquals("photo ${i + 1}", exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION))
            val before = BitmapFactory.decodeFile(media.file(item.uri).path)
            val after = BitmapFactory.decodeFile(out.path)
            assertEquals(48, after.width)
            // Above 4 means the colours changed by far more than a JPEG round trip alone would.
            assertTrue("photo ${i + 1} unchanged", meanDifference(before, after) > 4)
        }
        // Every result must end EXPORTED at progress 100.
        assertTrue(perfectlyClear.result.value!!.all { it.status == ImageStatus.EXPORTED && it.progress == 100 })
        // Deselecting an exported photo leaves the other two counted as exported.
        val rv = fragment.requireView().findViewById<RecyclerView>(R.id.save_rv)
        // Position 1 is the second photo.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.preview_card).performClick()
        settle { true }
        val info = ViewModelProvider(fragment)[ExportViewModel::class.java].exportInfo.value!!
        // Deselecting after the export leaves the status at SUCCEED with an exported count of 2.
        assertEquals(ExportStatus.SUCCEED to 2, info.status to info.exported)

        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_home).performClick()
        settle { activity.navController.currentDestination?.id == R.id.home_dest }
        assertEquals(R.id.home_dest, activity.navController.currentDestination?.id)
        // Leaving for home clears the keep-screen-on flag.
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }

    @Test
    fun shareSendsTheCorrectedPhotosThroughTheFileProvider() {
        click(R.id.btn_share)
        settle { shadowOf(activity).peekNextStartedActivity() != null }

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(3, uris.size)
        uris.forEachIndexed { i, uri ->
            assertEquals("io.prirolor.dynamic.provider", uri.authority)
            assertTrue(uri.path!!.endsWith("IMG_${i + 1}_Radiant_Photo.jpg"))
        }
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Sharing adds no MediaStore rows.
        assertTrue(savedPhotos().isEmpty())
    }

    @Test
    fun deselectedPhotoIsLeftOutAndStepsReachTheEnd() {
        val rv = fragment.requireView().findViewById<RecyclerView>(R.id.save_rv)
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.preview_card).performClick()
        // The test waits for the save button to be enabled before reading the count of 2 selected.
        settle { fragment.requireView().findViewById<View>(R.id.btn_save).isEnabled }
        val viewModel = ViewModelProvider(fragment)[ExportViewModel::class.java]
        assertEquals(2, viewModel.exportInfo.value!!.selected)

        val steps = mutableMapOf<Uri, MutableList<Int>>()
        val statuses = mutableListOf<ExportStatus>()
        // On each notifyIndex, the indexed image's progress is appended when it is above 0 and
        // differs from the last value recorded. Each uri's list therefore holds its distinct steps
        // in order.
        perfectlyClear.notifyIndex.observeForever { i ->
            val image = perfectlyClear.result.value?.getOrNull(i) ?: return@observeForever
            val list = steps.getOrPut(image.media.uri) { mutableListOf() }
            if (image.progress > 0 && list.lastOrNull() != image.progress) list += image.progress
        }
        viewModel.exportInfo.observeForever { statuses += it.status }
        click(R.id.btn_save)
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }

        assertEquals(listOf("IMG_1_Radiant_Photo.jpg", "IMG_3_Radiant_Photo.jpg"),
            savedPhotos().map { it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) })
        // Both selected photos must pass through the same six steps and end at 100.
        assertEquals(listOf(10, 20, 45, 70, 90, 100), steps[items[0].uri])
        assertEquals(listOf(10, 20, 45, 70, 90, 100), steps[items[2].uri])
        // EXPORTING must appear somewhere in the sequence, and SUCCEED must be the last status.
        assertTrue(statuses.toString(), ExportStatus.EXPORTING in statuses)
        assertEquals(ExportStatus.SUCCEED, statuses.last())

        // Closing the dialog keeps export_dest open but resets exportInfo to PENDING with nothing
        // selected.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_close).performClick()
        settle { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(R.id.export_dest, activity.navController.currentDestination?.id)
        assertEquals(ExportStatus.PENDING, viewModel.exportInfo.value!!.status)
        assertEquals(0, viewModel.exportInfo.value!!.selected)
    }
}
