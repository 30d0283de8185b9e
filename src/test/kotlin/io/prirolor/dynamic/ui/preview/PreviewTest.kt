/*
 * Runs the batch photo editor under Robolectric, from the preview screen through its tune tabs,
 * scene sheet, delete, save, share, the pro dialog and its sliders, checking results by rendered
 * pixels rather than view state alone. Each test launches the app, adds generated JPEGs to
 * MediaStoreHost, and opens the editor with them through openEditor, which waits until every image
 * has rendered. Actions go through views, view models or dispatched touch events, and `settle`
 * then polls until a preview's status and pixels show the new render, compared with `pixels` and
 * `meanDiff`. Throwables from any thread are gathered by a default handler and checked after each
 * test. MediaStoreHost keeps rows in a map and bytes in files named by row id, so tests read back
 * what the editor saved.
 */
package io.prirolor.dynamic.ui.preview

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.slider.Slider
import io.prirolor.dynamic.R
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.model.MediaType
import io.prirolor.dynamic.model.TuneType
import io.prirolor.dynamic.pfc.PerfectlyClear
import io.prirolor.dynamic.pfc.model.ImageItem
import io.prirolor.dynamic.pfc.model.ImageStatus
import io.prirolor.dynamic.pfc.params.AiScene
import io.prirolor.dynamic.pfc.params.LooksPreset
import io.prirolor.dynamic.pfc.params.Param
import io.prirolor.dynamic.pfc.params.ParamGroup
import io.prirolor.dynamic.pfc.params.ParamItem
import io.prirolor.dynamic.settle
import io.prirolor.dynamic.shot
import io.prirolor.dynamic.startApp
import io.prirolor.dynamic.tap
import io.prirolor.dynamic.texts
import io.prirolor.dynamic.ui.main.MainActivity
import io.prirolor.dynamic.ui.preview.scene.SceneSheet
import io.prirolor.dynamic.ui.preview.scene.SceneViewModel
import io.prirolor.shared.models.AppResultError
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Native graphics mode gives real bitmap pixels, JPEG encoding and decoding, which every pixel
 * comparison here depends on; the qualifiers fix the screen size that the tune bar bounds check in
 * rendered measures against.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp")
class PreviewTest {
    /**
     * Filled from whatever thread throws, so the handler adds under a lock on the list itself;
     * read once after each test.
     */
    private val thrown = mutableListOf<Throwable>()
    private lateinit var activity: MainActivity
    /**
     * The provider registered under MediaStore.AUTHORITY in start, so the app's own resolver calls
     * on media URIs land here.
     */
    private lateinit var media: MediaStoreHost

    @Before
    fun start() {
        // Crashlytics chains to the default handler it finds (without one it exits the JVM).
        Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace(); synchronized(thrown) { thrown += e } }
        // The condition is met once the certificate error text appears anywhere in the window; the
        // tests go on from that state.
        activity = startApp()
        settle { activity.getString(R.string.error_cert) in texts(activity.window.decorView) }
        // Registered after launch and before any photo is added; each test's photos and exports
        // live in this instance.
        media = Robolectric.setupContentProvider(MediaStoreHost::class.java, MediaStore.AUTHORITY)
    }

    @After
    fun noEditorFault() {
        // Only throwables with a frame in the io.prirolor or photos.eyeq packages fail the test;
        // the message lists them all.
        val ours = thrown.filter { e -> e.stackTrace.any { it.className.startsWith("io.prirolor") || it.className.startsWith("photos.eyeq") } }
        assertTrue(ours.joinToString { it.toString() }, ours.isEmpty())
    }

    @Test
    fun editorShowsCorrectedPreviewsAndHoldShowsTheOriginal() {
        val a = photo("a", Color.rgb(190, 120, 90))
        val fragment = openEditor(a, photo("b", Color.rgb(60, 110, 170)))
        val images = fragment.viewModel.images
        // Each preview must differ from its source, scaled to the preview's own size, by more than
        // 3 per channel on average, so a preview that is only a scaled copy fails.
        images.forEach { item ->
            val original = media.bitmap(item.media.uri)
            val scaled = Bitmap.createScaledBitmap(original, item.preview!!.width, item.preview!!.height, true)
            assertTrue(meanDiff(scaled, item.preview!!) > 3.0)
        }
        // The index label reads position and count with a 1-based position.
        assertEquals("1/2", fragment.requireView().findViewById<TextView>(R.id.preview_index).text)

        val page = page(fragment)
        // assertSame checks the very bitmap instance, not equal pixels.
        assertSame(images[0].preview, (page.drawable as BitmapDrawable).bitmap)
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN))
        // Pressing swaps the page's drawable to another bitmap; the swap may land later, so this
        // polls for any bitmap that is not the preview.
        settle { (page.drawable as? BitmapDrawable)?.bitmap.let { it != null && it !== images[0].preview } }
        assertNotSame(images[0].preview, (page.drawable as BitmapDrawable).bitmap)
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_UP))
        // Lifting must restore the same preview instance, not a re-rendered copy.
        assertSame(images[0].preview, (page.drawable as BitmapDrawable).bitmap)
        shot(activity.window.decorView, "preview_hold_released")

        fragment.requireView().findViewById<View>(R.id.btn_next).performClick()
        // The pager selection reaches the view model asynchronously, hence the wait before reading
        // the label.
        settle { fragment.viewModel.selectedImage.value?.media?.uri == images[1].media.uri }
        assertEquals("2/2", fragment.requireView().findViewById<TextView>(R.id.preview_index).text)
    }

    @Test
    fun syncForwardReachesLaterImagesAndSyncAllEveryOther() {
        val fragment = openEditor(photo("a", Color.rgb(190, 120, 90)), photo("b", Color.rgb(60, 110, 170)), photo("c", Color.rgb(90, 160, 80)))
        val batch = ViewModelProvider(fragment)[BatchViewModel::class.java]
        val images = fragment.viewModel.images
        // Selects the middle image of three without a smooth scroll, so there is one image before
        // and one after it.
        fragment.requireView().findViewById<ViewPager2>(R.id.preview_pager).setCurrentItem(1, false)
        settle { fragment.viewModel.selectedImage.value?.media?.uri == images[1].media.uri }
        rendered(images[1], fragment, TuneType.TOOLS, "sync") {
            batch.setToolsGroup(ParamGroup.Tone)
            batch.selectToolsParam(ParamItem(Param.Exposure))
            batch.setToolsParamStrength(95)
        }
        // Snapshots of the other two images, taken after the middle one rendered with the new
        // exposure.
        val first = pixels(images[0].preview!!)
        val last = pixels(images[2].preview!!)

        fragment.viewModel.onSyncForward()
        // Forward sync must re-render the image after the selected one while leaving the one
        // before it pixel for pixel unchanged.
        settle { images[2].status == ImageStatus.SUCCEED && !pixels(images[2].preview!!).contentEquals(last) }
        assertFalse(pixels(images[2].preview!!).contentEquals(last))
        assertTrue(pixels(images[0].preview!!).contentEquals(first))

        fragment.viewModel.onSyncAll()
        // Sync all then also reaches the first image.
        settle { images[0].status == ImageStatus.SUCCEED && !pixels(images[0].preview!!).contentEquals(first) }
        assertFalse(pixels(images[0].preview!!).contentEquals(first))
    }

    @Test
    fun eachTabChangeReRendersThePreview() {
        val fragment = openEditor(photo("a", Color.rgb(190, 120, 90)))
        val batch = ViewModelProvider(fragment)[BatchViewModel::class.java]
        val scenes = ViewModelProvider(fragment)[SceneViewModel::class.java]
        val item = fragment.viewModel.images[0]

        // Each step below must produce a new render in its own tab, so a tab whose change leaves
        // the preview unchanged fails with its name.
        rendered(item, fragment, TuneType.AUTO, "auto") { scenes.onAiStrengthChange(30) }
        rendered(item, fragment, TuneType.TOOLS, "tools") {
            batch.setToolsGroup(ParamGroup.Tone)
            batch.selectToolsParam(ParamItem(Param.Exposure))
            batch.setToolsParamStrength(95)
        }
        rendered(item, fragment, TuneType.BEAUTIFY, "beautify") {
            batch.setBeautifyGroup(ParamGroup.Skin)
            batch.selectBeautifyParam(Param.PerfectlySmooth)
            batch.setBeautifyParamStrength(90)
        }
        // Index 1 picks the second looks preset.
        rendered(item, fragment, TuneType.LOOKS, "looks") { batch.setLooksPreset(LooksPreset.values()[1]) }
        rendered(item, fragment, TuneType.FINISH, "finish") {
            batch.selectFinishingParam(ParamItem(Param.ColorTemp))
            batch.setFinishingParamStrength(95)
        }
        // ColorTemp holds the finishing strength just set, so the reset below has a non-default
        // value to undo.
        assertEquals(95, fragment.viewModel.params.value!!.getValue(Param.ColorTemp))
        // Reset is pressed from the AUTO tab; afterwards the button hides, ColorTemp returns to 50
        // and the uber strength to 100.
        rendered(item, fragment, TuneType.AUTO, "reset") { fragment.requireView().findViewById<View>(R.id.btn_reset).performClick() }
        assertFalse(fragment.requireView().findViewById<View>(R.id.btn_reset).isVisible)
        assertEquals(50, fragment.viewModel.params.value!!.getValue(Param.ColorTemp))
        assertEquals(100, fragment.viewModel.params.value!!.getUberStrength())
    }

    @Test
    fun sceneSheetListsTheScenesAndAppliesOne() {
        val fragment = openEditor(photo("a", Color.rgb(60, 110, 170)))
        val item = fragment.viewModel.images[0]
        // The scene destination takes the image URI as a string argument.
        activity.navController.navigate(PreviewFragmentDirections.actionScene(item.media.uri.toString()))
        // The sheet is found by fragment lookup, so sceneList stays null until it is attached and
        // its dialog is built.
        settle { sceneList()?.adapter?.itemCount == AiScene.values().size }
        val list = sceneList()!!
        assertEquals(AiScene.values().size, list.adapter!!.itemCount)
        shot(activity.window.decorView, "preview_scenes")

        val before = pixels(item.preview!!)
        val night = AiScene.values().indexOf(AiScene.Night)
        // RecyclerView only returns holders for bound rows, so the Night row is scrolled into view
        // before its card is tapped.
        list.scrollToPosition(night)
        settle { list.findViewHolderForAdapterPosition(night) != null }
        tap(list.findViewHolderForAdapterPosition(night)!!.itemView.findViewById(R.id.scene_card))
        settle { item.status == ImageStatus.SUCCEED && !pixels(item.preview!!).contentEquals(before) }
        assertEquals(AiScene.Night, fragment.viewModel.params.value!!.getSelectedScene())
        assertFalse(pixels(item.preview!!).contentEquals(before))
    }

    @Test
    fun deleteRemovesTheThumbnailAndItsPage() {
        val fragment = openEditor(photo("a", Color.rgb(190, 120, 90)), photo("b", Color.rgb(60, 110, 170)))
        // Deletes the second image, so the remaining one becomes both first and last.
        fragment.viewModel.onDelete(fragment.viewModel.images[1])
        settle { fragment.viewModel.images.size == 1 }
        val view = fragment.requireView()
        assertEquals(1, view.findViewById<RecyclerView>(R.id.items_rv).adapter!!.itemCount)
        assertEquals(1, view.findViewById<ViewPager2>(R.id.preview_pager).adapter!!.itemCount)
        assertEquals("1/1", view.findViewById<TextView>(R.id.preview_index).text)
        // With one image left there is no next page, so the next button is disabled.
        assertFalse(view.findViewById<View>(R.id.btn_next).isEnabled)
    }

    @Test
    fun saveWritesTheCorrectedJpegToMediaStore() {
        val fragment = openEditor(photo("a", Color.rgb(190, 120, 90)))
        fragment.requireView().findViewById<View>(R.id.btn_export).performClick()
        settle { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_save) != null }
        // The export dialog is built asynchronously; the preceding wait ensures the save button
        // exists before clicking.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_save).performClick()
        settle { fragment.viewModel.images[0].status == ImageStatus.EXPORTED }
        assertEquals(ImageStatus.EXPORTED, fragment.viewModel.images[0].status)
        // The export status showed its check mark ("done") before hiding.
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.export_info).findViewById<View>(R.id.pfc_img).visibility)
        // Insert ids are the row count plus one, so the source photo took id 1 and the export's
        // insert took id 2.
        val row = media.rows.getValue(2L)
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // update merges values into the stored row, so this reads the last IS_PENDING the editor
        // wrote.
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        val saved = media.bitmap(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2L))
        // The saved file keeps the source width of 160, not the smaller preview size.
        assertEquals(160, saved.width)
        assertTrue(meanDiff(saved, media.bitmap(fragment.viewModel.images[0].media.uri)) > 3.0)
    }

    @Test
    fun shareSendsTheCorrectedJpegThroughTheFileProvider() {
        val fragment = openEditor(photo("a", Color.rgb(190, 120, 90)))
        fragment.requireView().findViewById<View>(R.id.btn_export).performClick()
        settle { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_share) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_share).performClick()
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        // Sharing opens a chooser that wraps the real send intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("io.prirolor.dynamic.provider", uri.authority)
        val shared = activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertTrue(meanDiff(shared, media.bitmap(fragment.viewModel.images[0].media.uri)) > 3.0)
    }

    @Test
    fun freeUserMeetsTheProDialogOnALockedPreset() {
        val fragment = openEditor(photo("a", Color.rgb(190, 120, 90)))
        fragment.onTuneSelected(TuneType.BEAUTIFY)
        val presets = fragment.requireView().findViewById<View>(R.id.beautify_view).findViewById<RecyclerView>(R.id.beautify_preset_rv)
        // Waits until the preset list holds at least three rows and the third is bound.
        settle { (presets.adapter?.itemCount ?: 0) > 2 && presets.findViewHolderForAdapterPosition(2) != null }
        // The third preset is expected to be locked for a free user, so its tap opens the pro
        // dialog instead of applying it.
        presets.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.img_card).performClick()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.pro_limit_preview), dialog.findViewById<TextView>(R.id.title).text)
        shot(dialog.window!!.decorView, "preview_pro_dialog")
    }

    @Test
    fun aFingerDragReachesThePinnedLooksStrengthSlider() {
        val fragment = openEditor(photo("a", Color.rgb(190, 120, 90)))
        val item = fragment.viewModel.images[0]
        rendered(item, fragment, TuneType.LOOKS, "looks") { ViewModelProvider(fragment)[BatchViewModel::class.java].setLooksPreset(LooksPreset.values()[1]) }
        val looks = fragment.requireView().findViewById<View>(R.id.looks_view)
        // A lambda, so each call looks again at whichever preset rows are bound and returns the
        // first visible adjust button.
        val adjust = { looks.findViewById<RecyclerView>(R.id.looks_preset_rv).children.map { it.findViewById<View>(R.id.adjust) }.firstOrNull { it.isVisible } }
        settle { adjust() != null }
        adjust()!!.performClick()
        settle { true }

        // The finger lands on the screen where the slider shows, over the tune tabs.
        val slider = looks.findViewById<Slider>(R.id.param_strength)
        // Window coordinates, because the events below go to the decor view and must be routed
        // down to the slider from the top.
        val at = IntArray(2).also { slider.getLocationInWindow(it) }
        val value = slider.value
        val before = pixels(item.preview!!)
        // Lands at 90% of the slider's width and drags to 60%, all at half its height, so the
        // value must move off where it started.
        listOf(MotionEvent.ACTION_DOWN to 0.9f, MotionEvent.ACTION_MOVE to 0.6f, MotionEvent.ACTION_UP to 0.6f).forEach { (action, x) ->
            val now = SystemClock.uptimeMillis()
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + slider.width * x, at[1] + slider.height / 2f, 0))
        }
        settle { item.status == ImageStatus.SUCCEED && !pixels(item.preview!!).contentEquals(before) }
        // The value changing shows the drag reached the slider and not the tune tabs beneath it.
        assertNotEquals(value, slider.value)
        assertFalse(pixels(item.preview!!).contentEquals(before))
    }

    @Test
    fun theAiSliderKeepsTheDraggedStrengthFromTheLiftThroughTheRender() {
        val fragment = openEditor(photo("a", Color.rgb(190, 120, 90)))
        val item = fragment.viewModel.images[0]
        val slider = fragment.requireView().findViewById<Slider>(R.id.ai_slider)
        val label = fragment.requireView().findViewById<TextView>(R.id.ai_slider_value)
        // The AI slider starts at 80.
        assertEquals(80f, slider.value)
        // Every value the slider takes from the lift through the render, and what it shows after it.
        val drag = { at: Float ->
            val before = pixels(item.preview!!)
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
                slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, slider.width * at, slider.height / 2f, 0))
            }
            val dragged = slider.value.toInt()
            val taken = mutableSetOf(dragged)
            val listener = Slider.OnChangeListener { _, value, _ -> taken += value.toInt() }
            slider.addOnChangeListener(listener)
            settle { item.status == ImageStatus.SUCCEED && !pixels(item.preview!!).contentEquals(before) }
            slider.removeOnChangeListener(listener)
            assertEquals(setOf(dragged), taken)
            assertEquals("$dragged", label.text)
        }
        // A tap at 30% of the width sets a strength below 50, and the render that follows must not
        // move the slider or its label away from it.
        drag(0.3f)
        assertTrue(slider.value < 50f)
        // Reset animates the slider to 100 and leaves that finished animation behind.
        rendered(item, fragment, TuneType.AUTO, "reset") { fragment.requireView().findViewById<View>(R.id.btn_reset).performClick() }
        // Waits for reset's animation to reach 100 before the next drag starts from there.
        settle { slider.value == 100f }
        drag(0.6f)
        // A tap at 60% must land between 50 and 70 even after the finished reset animation.
        assertTrue(slider.value in 50f..70f)
    }

    /** Opens [tab], whose button in the tune bar lies whole in the window, then renders [change]. */
    private fun rendered(item: ImageItem, fragment: PreviewFragment, tab: TuneType, name: String, change: () -> Unit) {
        // Indexed by TuneType ordinal, so this list must stay in the enum's order.
        val button = fragment.requireView().findViewById<View>(
            listOf(R.id.btn_tune_auto, R.id.btn_tune_tools, R.id.btn_tune_beautify, R.id.btn_tune_looks, R.id.btn_tune_finishing)[tab.ordinal])
        val at = IntArray(2).also { button.getLocationInWindow(it) }
        // The button must lie wholly within the window's width; the assertion message names the
        // step.
        assertTrue(name, at[0] >= 0 && at[0] + button.width <= activity.window.decorView.width)
        fragment.onTuneSelected(tab)
        // Taken after the tab switch, so only the change below has to produce a different render.
        val before = pixels(item.preview!!)
        change()
        // Done means the item is back to SUCCEED with pixels unlike the snapshot, so a render that
        // reproduces the old image never satisfies it.
        settle { item.status == ImageStatus.SUCCEED && !pixels(item.preview!!).contentEquals(before) }
        assertFalse(name, pixels(item.preview!!).contentEquals(before))
        shot(activity.window.decorView, "preview_$name")
    }

    private fun sceneList() = sheet()?.dialog?.findViewById<RecyclerView>(R.id.scene_rv)

    /**
     * The scene sheet is a child of the nav host; null until it has been added.
     */
    private fun sheet() = activity.supportFragmentManager.findFragmentById(R.id.main_host_fragment)!!
        .childFragmentManager.fragments.filterIsInstance<SceneSheet>().firstOrNull()

    private fun page(fragment: PreviewFragment): ImageView {
        // ViewPager2 holds its pages in an internal RecyclerView, its first child.
        val rv = fragment.requireView().findViewById<ViewPager2>(R.id.preview_pager).getChildAt(0) as RecyclerView
        return rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.image_preview)
    }

    /**
     * Down time and event time are the same; position (10, 10) is in the receiving view's own
     * coordinates.
     */
    private fun touch(action: Int) = SystemClock.uptimeMillis().let { MotionEvent.obtain(it, it, action, 10f, 10f, 0) }

    private fun openEditor(vararg items: ItemMedia): PreviewFragment {
        // Runs before navigation, so the engine has been through its init by the time the editor
        // starts rendering.
        refuseEditorEngine(activity)
        activity.navController.navigate(R.id.preview_batch_dest, PreviewFragmentArgs(arrayOf(*items)).toBundle())
        // Waits for the fragment to be the current destination with every item rendered; only then
        // are previews non-null for the callers.
        settle { (host(activity) as? PreviewFragment)?.viewModel?.images?.let { it.size == items.size && it.all { i -> i.status == ImageStatus.SUCCEED } } == true }
        return host(activity) as PreviewFragment
    }

    private fun photo(name: String, base: Int) = media.addPhoto(name, base)
}

/** Plays the device's MediaStore (authority "media"), which Robolectric lacks: rows with their values, bytes in files. */
class MediaStoreHost : ContentProvider() {
    /**
     * Keyed by the id that insert hands out; nothing is ever removed, since delete does nothing.
     */
    val rows = mutableMapOf<Long, ContentValues>()
    /**
     * Lazy because the provider's context is only available after it is attached.
     */
    private val dir by lazy { File(context!!.filesDir, "media").apply { mkdirs() } }
    /**
     * The file name is the id at the end of the URI, so any URI with that id maps to the same
     * bytes.
     */
    fun file(uri: Uri) = File(dir, ContentUris.parseId(uri).toString())
    fun bitmap(uri: Uri): Bitmap = file(uri).inputStream().use { BitmapFactory.decodeStream(it) }
    override fun onCreate() = true
    /**
     * Ids run 1, 2, 3 in insert order; the values are copied, and an empty file is created for
     * later writes through openFile.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, rows.size + 1L).also { rows[rows.size + 1L] = ContentValues(values); file(it).createNewFile() }
    /**
     * Merges into the stored row and reports one row changed, or zero for an unknown id.
     */
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = if (rows[ContentUris.parseId(uri)]?.putAll(values) != null) 1 else 0
    /**
     * The mode string sets read or write access on the id's file.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri) = "image/jpeg"
    /**
     * No cursor for any query.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0

    /** A 160x120 JPEG gradient around [base], listed as the gallery lists it. */
    fun addPhoto(name: String, base: Int): ItemMedia {
        // The inserted row carries only the display name.
        val uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, name) })
        val bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)
        for (y in 0 until 120) for (x in 0 until 160) {
            // k runs from -80 at the top left to 138 at the bottom right (x = 159, y = 119 gives
            // 79 + 59), shifting each channel alike before clamping to 0..255.
            val k = x - 80 + y / 2
            bitmap.setPixel(x, y, Color.rgb((Color.red(base) + k).coerceIn(0, 255), (Color.green(base) + k).coerceIn(0, 255), (Color.blue(base) + k).coerceIn(0, 255)))
        }
        // The JPEG at quality 95 overwrites the empty file made by insert.
        file(uri).outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The size recorded here is the file's byte length after the JPEG was written.
        return ItemMedia(ContentUris.parseId(uri), uri, "$name.jpg", Size(160, 120), "Camera", MediaType.IMAGE, 0L, 0L, file(uri).length(), "jpg")
    }
}

/** Starts the editor's engine, which the launch never reached (the dynamic licence was refused first); its own check refuses too. */
fun refuseEditorEngine(activity: MainActivity): PerfectlyClear {
    // Activity-scoped, so this is the same view model instance the editor's fragment obtains.
    val preview = ViewModelProvider(activity)[PreviewViewModel::class.java]
    // The engine sits in a private field, reached by reflection.
    val perfectlyClear = PreviewViewModel::class.java.getDeclaredField("perfectlyClear")
        .apply { isAccessible = true }.get(preview) as PerfectlyClear
    // Init with these test strings must return an error, or the test fails here.
    assertTrue(runBlocking { perfectlyClear.init("test-key", "test-cert") } is AppResultError)
    return perfectlyClear
}

/**
 * The primary navigation fragment of the nav host is the current destination's fragment.
 */
fun host(activity: MainActivity) =
    activity.supportFragmentManager.findFragmentById(R.id.main_host_fragment)!!.childFragmentManager.primaryNavigationFragment

/**
 * Packed ARGB ints, row by row, with a stride of the bitmap's width.
 */
fun pixels(bitmap: Bitmap) = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }

/**
 * Mean absolute difference per color channel, 0 to 255, with alpha ignored. Both bitmaps must have
 * the same size, since b is read at a's indices. Example: pixels differing by 6 in red only give 6
 * / 3 = 2.
 */
fun meanDiff(a: Bitmap, b: Bitmap): Double {
    val pa = pixels(a); val pb = pixels(b)
    // Shifts of 0, 8 and 16 select blue, green and red from each packed ARGB int.
    return pa.indices.sumOf { i -> (0..2).sumOf { c -> Math.abs((pa[i] shr (c * 8) and 0xFF) - (pb[i] shr (c * 8) and 0xFF)) } }.toDouble() / (pa.size * 3)
}
