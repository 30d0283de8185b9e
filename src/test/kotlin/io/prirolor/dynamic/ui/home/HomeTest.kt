/*
 * Drives the home screen of the running app under Robolectric against a MediaStore filled by
 * TestMedia, checking grid order and badges, the type filters and the pro dialog, the folder
 * sheet, batch selection under the free limit, camera permissions and the drawer. Each test first
 * calls openHome, which installs the provider, inserts five fixed rows plus optional extra images,
 * starts the app, navigates to home and waits until the grid's adapter holds every row. The small
 * helpers all read views from the shared activity field, so they only work after openHome has run.
 * Tests then act by taps and clicks and read back destinations, back-stack arguments and dialog
 * texts.
 */
package io.prirolor.dynamic.ui.home

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import io.prirolor.dynamic.R
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.settle
import io.prirolor.dynamic.shot
import io.prirolor.dynamic.startApp
import io.prirolor.dynamic.tap
import io.prirolor.dynamic.texts
import io.prirolor.dynamic.ui.main.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    /**
     * Set by openHome; reading it before then throws, as it is lateinit.
     */
    private lateinit var activity: MainActivity

    /** A MediaStore of two buckets (Camera: 2 images and a video, newest; Trips: 2 images, one RAW), then home. */
    private fun openHome(images: Int = 0) {
        // Must come before the add calls, which write through the content resolver into the
        // provider installed here.
        TestMedia.install()
        TestMedia.add("a.jpg", "Trips", 100)
        TestMedia.add("b.dng", "Trips", 200)
        TestMedia.add("c.jpg", "Camera", 300)
        TestMedia.add("d.jpg", "Camera", 400)
        TestMedia.add("e.mp4", "Camera", 500, video = true)
        // Extras are dated 50, 49, 48 and so on, older than the oldest fixed row (100), so they
        // sort after all five; with images = 3 they fill positions 5 to 7 of the newest-first
        // list.
        repeat(images) { TestMedia.add("x$it.jpg", "Extra", 50L - it) }
        activity = startApp()
        activity.navController.navigate(R.id.home_dest)
        // The safe calls cover the time before home's grid exists; tests start only once all 5 +
        // images rows are in the adapter.
        settle { grid()?.adapter?.itemCount == 5 + images }
    }

    private fun grid() = activity.findViewById<RecyclerView>(R.id.media_rv)
    /**
     * The !! throws when no holder is bound at position i, so callers settle on the holder first.
     */
    private fun cell(i: Int): View = grid().findViewHolderForAdapterPosition(i)!!.itemView
    private fun click(id: Int) = tap(activity.findViewById(id))
    private fun dest() = activity.navController.currentDestination?.id

    @Test
    fun homeGridShowsTheMediaStoreAndOpensAnImageInTheEditor() {
        openHome()
        // Waits for the first cell to be laid out before the screenshot and the badge checks.
        settle { cell(0).isLaidOut }
        shot(activity.window.decorView, "home")
        // newest first: the video, then d, c, b (RAW), a
        assertEquals(View.VISIBLE, cell(0).findViewById<View>(R.id.ic_video).visibility)
        // Position 3 is b.dng (date 200), the only RAW row; position 1 is d.jpg, which must show
        // no RAW badge.
        assertEquals(View.VISIBLE, cell(3).findViewById<View>(R.id.ic_raw).visibility)
        assertEquals(View.GONE, cell(1).findViewById<View>(R.id.ic_raw).visibility)

        // Outside batch mode a single preview tap goes straight to the batch preview holding just
        // that item, here d.jpg.
        cell(1).findViewById<View>(R.id.preview).performClick()
        assertEquals(R.id.preview_batch_dest, dest())
        val items = activity.navController.currentBackStackEntry!!.arguments!!.getParcelableArray("items")!!
        assertEquals(listOf("d.jpg"), items.map { (it as ItemMedia).name })
    }

    @Test
    fun videosArePro_theFilterFallsBackAndTheProDialogLeadsToSubscription() {
        openHome()
        click(R.id.filter_images)
        // The images filter drops the one video, leaving 4 of the 5 rows.
        settle { grid().adapter!!.itemCount == 4 }
        assertEquals(4, grid().adapter!!.itemCount)
        click(R.id.filter_all)
        settle { grid().adapter!!.itemCount == 5 }
        // For a free user the videos filter shows the pro dialog instead of filtering; the asserts
        // below check that the toggle group falls back to filter_all and the grid keeps all 5
        // rows.
        click(R.id.filter_videos)
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(activity.getString(R.string.pro_limit_video) in texts(dialog.window!!.decorView))
        assertEquals(R.id.filter_all, activity.findViewById<com.google.android.material.button.MaterialButtonToggleGroup>(R.id.home_filter).checkedButtonId)
        assertEquals(5, grid().adapter!!.itemCount)

        dialog.findViewById<View>(R.id.btn_pro).performClick()
        assertEquals(R.id.subscription_dest, dest())
    }

    @Test
    fun folderSheetListsBucketsRecentFirstAndFiltersTheGrid() {
        openHome()
        click(R.id.btn_folder)
        assertEquals(R.id.folder_sheet, dest())
        // Re-reads the latest dialog on each call, since the sheet may be shown only after the
        // click returns.
        fun sheet() = ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.folders_rv)
        // A holder at position 2 means all three rows are bound.
        settle { sheet()?.findViewHolderForAdapterPosition(2) != null }
        val rows = (0 until 3).map { sheet()!!.findViewHolderForAdapterPosition(it)!!.itemView }
        // Recent counts all five rows, the video included; Camera comes before Trips because its
        // newest row (500) is newer than Trips' newest (200).
        assertEquals(listOf("Recent" to "5 Photos", "Camera" to "3 Photos", "Trips" to "2 Photos"),
            rows.map { it.findViewById<TextView>(R.id.name).text.toString() to it.findViewById<TextView>(R.id.count).text.toString() })

        // Tapping the Trips row narrows the grid to a.jpg and b.dng and puts the bucket name on
        // the folder button.
        tap(rows[2].findViewById(R.id.thumbnail_card))
        settle { grid().adapter!!.itemCount == 2 }
        assertEquals(2, grid().adapter!!.itemCount)
        assertEquals("Trips", activity.findViewById<TextView>(R.id.btn_folder).text.toString())
    }

    @Test
    fun batchModeStopsAFreeUserAtFiveImagesAndOpensTheEditorWithThem() {
        // Three extras give seven images in batch mode: d, c, b, a, then x0, x1, x2.
        openHome(images = 3)
        click(R.id.btn_batch)
        settle { grid().adapter!!.itemCount == 7 }   // images only in batch mode
        // All seven cells are tapped, but only the first five wait for their check mark; the sixth
        // and seventh are refused for a free user.
        for (i in 0 until 7) {
            settle { grid().findViewHolderForAdapterPosition(i) != null }
            cell(i).findViewById<View>(R.id.preview).performClick()
            if (i < 5) settle { grid().findViewHolderForAdapterPosition(i)?.itemView?.findViewById<View>(R.id.ic_check)?.visibility == View.VISIBLE }
        }
        val count = activity.findViewById<TextView>(R.id.media_items_count).text.toString()
        // The count label must begin with 5; the text itself is the failure message.
        assertTrue(count, count.startsWith("5 "))
        assertEquals(View.VISIBLE, cell(0).findViewById<View>(R.id.ic_check).visibility)
        // Cell 6 is x2, the last image, which stayed unselected.
        assertEquals(View.GONE, cell(6).findViewById<View>(R.id.ic_check).visibility)

        click(R.id.btn_select_all)   // pro-only: the dialog, no change
        assertTrue(activity.getString(R.string.pro_limit_batch) in texts(ShadowDialog.getLatestDialog().window!!.decorView))
        ShadowDialog.getLatestDialog().dismiss()

        click(R.id.btn_next)
        assertEquals(R.id.preview_batch_dest, dest())
        // Exactly the five selected images travel to the batch preview.
        assertEquals(5, activity.navController.currentBackStackEntry!!.arguments!!.getParcelableArray("items")!!.size)
    }

    @Test
    fun cameraButtonAsksForItsPermissionsThenOpensTheCamera() {
        openHome()
        click(R.id.btn_camera)
        // Without the permissions the first tap stays on home and records one request for both
        // camera and microphone.
        assertEquals(R.id.home_dest, dest())
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA, RECORD_AUDIO), request.requestedPermissions)

        // Granting both on the application lets the second tap navigate to the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO)
        click(R.id.btn_camera)
        assertEquals(R.id.camera_dest, dest())
    }

    @Test
    fun drawerOpensOnlyOnHomeAndItsLinksStartViewIntents() {
        openHome()
        val drawer = activity.findViewById<DrawerLayout>(R.id.main_drawer)
        // On home the start drawer can be opened.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START))

        val menu = activity.findViewById<NavigationView>(R.id.main_nav_view).menu
        // Runs the feedback item's handler as if chosen from the menu; the intent it starts is
        // read back from the activity's shadow.
        menu.performIdentifierAction(R.id.action_feedback, 0)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("https://"))

        click(R.id.btn_folder)
        // After moving to the folder sheet the drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START))
    }
}
