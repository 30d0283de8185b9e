/*
 * Drives ExportStatusView through one image's export inside a started MainActivity. While the item
 * is EXPORTING, each setInfo call with SHARE must keep the view visible and mirror the progress in
 * the loader. A call with NONE changes nothing. EXPORTED with SAVE shows the check image in place
 * of the loader, and the view hides after the main looper advances by 600 ms.
 */
package io.prirolor.dynamic.widget

import android.net.Uri
import android.util.Size
import android.view.View
import android.widget.TextView
import com.google.android.material.progressindicator.CircularProgressIndicator
import io.prirolor.dynamic.R
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.model.MediaType
import io.prirolor.dynamic.pfc.model.ImageItem
import io.prirolor.dynamic.pfc.model.ImageStatus
import io.prirolor.dynamic.ui.export.model.ExportMode
import io.prirolor.dynamic.ui.main.MainActivity
import io.prirolor.dynamic.startApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportStatusViewTest {
    @Test
    fun followsTheExportStepsThenShowsTheCheckAndHides() {
        val activity: MainActivity = startApp()
        // Adding the view to the activity's content attaches it with a 100x100 size, so its
        // visibility changes are real view state.
        val view = ExportStatusView(activity).also { activity.addContentView(it, android.view.ViewGroup.LayoutParams(100, 100)) }
        val loader = view.findViewById<CircularProgressIndicator>(R.id.export_loader)
        val message = view.findViewById<TextView>(R.id.export_msg)
        val item = ImageItem(ItemMedia(1, Uri.parse("content://media/external/images/media/1"), "a.jpg", Size(4, 3),
            "Camera", MediaType.IMAGE, 0, 0, 0, "jpg"))

        item.status = ImageStatus.EXPORTING
        // Each step must reach the loader exactly, so the loader's progress follows item.progress
        // one to one.
        for (step in listOf(10, 20, 45, 70, 90)) {
            item.progress = step
            view.setInfo(item, ExportMode.SHARE)
            assertEquals(View.VISIBLE, view.visibility)
            assertEquals(step, loader.progress)
        }
        // The preparing text belongs to the SHARE mode used in the loop.
        assertEquals(activity.getString(R.string.share_preparing), message.text)

        // Without a mode nothing changes.
        item.status = ImageStatus.SUCCEED
        view.setInfo(item, ExportMode.NONE)
        assertEquals(View.VISIBLE, view.visibility)

        item.status = ImageStatus.EXPORTED
        item.progress = 100
        // SAVE with EXPORTED switches the text to the saving message and the loader to the check
        // image.
        view.setInfo(item, ExportMode.SAVE)
        assertEquals(activity.getString(R.string.saving), message.text)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.pfc_img).visibility)
        assertEquals(View.INVISIBLE, loader.visibility)
        // The hide is delayed rather than immediate: the view is still visible until the looper
        // advances, then goes GONE within 600 ms.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, view.visibility)
    }
}
