/*
 * Checks under Robolectric, with native graphics, how StorageUtil writes one bitmap both to the
 * gallery and to the share cache. A photo with EXIF tags is registered in TestMediaStore. Then
 * saveGalleryImage and saveToCache each write the 20x10 bitmap out, and the test reads both
 * resulting files back to check their names, the cache URI's authority and which EXIF tags
 * survive. Finally it checks that clearCache removes the cached copy, and the @After hook resets
 * TestMediaStore's FileProvider roots after every test.
 */
package io.prirolor.dynamic.utils

import android.content.ContentUris
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import io.prirolor.dynamic.ui.export.TestMediaStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StorageUtilTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = StorageUtil(app)
    /**
     * The bitmap's 20-pixel width is what the saved EXIF must report, in place of the original's
     * 999.
     */
    private val bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)

    @After
    fun leaveNoFileProviderRoots() = TestMediaStore.forgetFileProviderRoots()

    @Test
    fun copiesAreNamedAfterTheOriginalAndKeepItsExifButNotItsOrientationOrSize() {
        val media = TestMediaStore.install()
        // The dots in the base name must become underscores in the gallery copy's name.
        // Orientation and width are set here so the test can show that both are replaced rather
        // than copied.
        val original = media.addPhoto("trip.2024.jpg", 0x808080, mapOf(
            ExifInterface.TAG_MAKE to "Prirolor",
            ExifInterface.TAG_GPS_LATITUDE to "48/1,51/1,0/1",
            ExifInterface.TAG_GPS_LATITUDE_REF to "N",
            ExifInterface.TAG_ORIENTATION to "${ExifInterface.ORIENTATION_ROTATE_90}",
            ExifInterface.TAG_IMAGE_WIDTH to "999",
        ))

        val saved = storage.saveGalleryImage(bitmap, original.uri, original.name)
        // The returned URI's id is the key into the in-memory rows, where the display name was
        // stored on insert.
        assertEquals("trip_2024_Radiant_Photo.jpg", media.rows[ContentUris.parseId(saved)]!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // saveToCache is a suspend call, hence runBlocking. The name "photo" becomes the file
        // photo_Radiant_Photo.jpg under cacheDir/img_cache, exposed through the app's provider
        // authority.
        val cached = runBlocking { storage.saveToCache(bitmap, original.uri, "photo") }
        assertEquals("io.prirolor.dynamic.provider", cached.authority)
        val cacheFile = File(app.cacheDir, "img_cache/photo_Radiant_Photo.jpg")

        // Both copies, the gallery item's backing file and the cache file, must carry the same
        // EXIF.
        for (file in listOf(media.file(saved), cacheFile)) {
            val exif = ExifInterface(file)
            assertEquals("Prirolor", exif.getAttribute(ExifInterface.TAG_MAKE))
            assertEquals("48/1,51/1,0/1", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE))
            // Only non-equality is required: the rotate-90 value must not carry over, whatever
            // value takes its place.
            assertNotEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
            assertEquals(20, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0))
        }
        // The temp copy that carried the pixels and EXIF into the gallery is gone; clearCache empties the share folder.
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("trip_2024") })
        storage.clearCache()
        assertFalse(cacheFile.exists())
    }
}
