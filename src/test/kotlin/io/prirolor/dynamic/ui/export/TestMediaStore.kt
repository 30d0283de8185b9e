package io.prirolor.dynamic.ui.export

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Size
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.model.MediaType
import org.robolectric.Robolectric
import java.io.File

/**
 * Plays the device's MediaStore (authority "media"), which Robolectric lacks: inserted rows are kept with
 * their values, and each row's bytes live in a file that openFile hands out.
 */
class TestMediaStore : ContentProvider() {
    val rows = mutableMapOf<Long, ContentValues>()
    private val dir by lazy { File(context!!.filesDir, "media").apply { mkdirs() } }

    fun file(uri: Uri) = File(dir, ContentUris.parseId(uri).toString())

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows[id] = ContentValues(values)
        file(ContentUris.withAppendedId(uri, id)).createNewFile()
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        rows[ContentUris.parseId(uri)]?.putAll(values) ?: return 0
        return 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri) = "image/jpeg"
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    /** Adds a 48x36 photo of the colours [rgb] as a camera would, with EXIF tags; returns it as the gallery lists it. */
    fun addPhoto(name: String, rgb: Int, tags: Map<String, String>): ItemMedia {
        val uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        })
        val bitmap = Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888)
        for (y in 0 until 36) for (x in 0 until 48) {
            bitmap.setPixel(x, y, Color.rgb(Color.red(rgb) * x / 48, Color.green(rgb), Color.blue(rgb) * y / 36))
        }
        file(uri).outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(file(uri)).apply { tags.forEach { (k, v) -> setAttribute(k, v) } }.saveAttributes()
        val id = ContentUris.parseId(uri)
        return ItemMedia(id, uri, name, Size(48, 36), "Camera", MediaType.IMAGE, id, 0, file(uri).length(), "jpg")
    }

    /** Rows written by the app (every row after the [originals] photos). */
    fun saved(originals: Int) = rows.filterKeys { it > originals }

    companion object {
        fun install(): TestMediaStore {
            forgetFileProviderRoots()
            return Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        }

        /** FileProvider keeps the roots it read in a static map, but each test has its own data folder. */
        fun forgetFileProviderRoots() =
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
