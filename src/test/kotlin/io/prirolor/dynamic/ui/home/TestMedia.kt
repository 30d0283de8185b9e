package io.prirolor.dynamic.ui.home

import android.Manifest.permission.ACCESS_MEDIA_LOCATION
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.FakeMediaProvider

/**
 * The device's MediaStore for the home tests: Robolectric's FakeMediaProvider (SQLite files table) under the
 * media authority, with the storage permissions granted. Rows are written through the content resolver.
 */
object TestMedia {
    fun install() {
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, ACCESS_MEDIA_LOCATION)
    }

    /**
     * Inserts one image or video row in [bucket] (the provider takes no media type, bucket or date on insert, so
     * those follow as an update, as the scanner does) and writes a small JPEG as the image's bytes.
     */
    fun add(name: String, bucket: String, date: Long, video: Boolean = false, bytes: Boolean = !video): Uri {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val uri = resolver.insert(collection, ContentValues().apply {
            put(FileColumns.DISPLAY_NAME, name)
            put(FileColumns.MIME_TYPE, if (video) "video/mp4" else "image/jpeg")
            put(FileColumns.RELATIVE_PATH, (if (video) "Movies/" else "Pictures/") + bucket)
        })!!
        resolver.update(uri, ContentValues().apply {
            put(FileColumns.MEDIA_TYPE, if (video) FileColumns.MEDIA_TYPE_VIDEO else FileColumns.MEDIA_TYPE_IMAGE)
            put(FileColumns.BUCKET_DISPLAY_NAME, bucket)
            put(FileColumns.DATE_ADDED, date)
            put(FileColumns.DISPLAY_NAME, name)
            put(FileColumns.WIDTH, 64)
            put(FileColumns.HEIGHT, 48)
            put(FileColumns.SIZE, 1000L + date)
            if (video) put(FileColumns.DURATION, 3000L)
        }, null, null)
        if (bytes) resolver.openOutputStream(uri)!!.use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 200)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        return uri
    }
}
