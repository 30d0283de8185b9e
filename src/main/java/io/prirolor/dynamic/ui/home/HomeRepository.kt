/*
 * Reads every image and video row from the device's media store, newest first, and turns each row
 * into an ItemMedia. It also groups those items into a folder list. fetchMedia runs the query on
 * the IO dispatcher and posts the folder list to folders before it emits the media list, so
 * observers of folders get a value only after the fetchMedia LiveData is observed. A failed query
 * yields an empty list. A bad row is logged and skipped, and the rest still load.
 */
package io.prirolor.dynamic.ui.home

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import dagger.hilt.android.qualifiers.ApplicationContext
import io.prirolor.dynamic.R
import io.prirolor.dynamic.core.BaseRepository
import io.prirolor.dynamic.core.ioDispatcher
import io.prirolor.dynamic.model.ItemFolder
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.model.MediaType
import javax.inject.Inject

class HomeRepository @Inject constructor(
    @ApplicationContext
    private val context: Context
) : BaseRepository() {
    /**
     * Only fetchMedia writes this. It uses postValue because the write happens off the main
     * thread.
     */
    private val _folders = MutableLiveData<List<ItemFolder>>()
    val folders: LiveData<List<ItemFolder>> = _folders

    // Cache
    val folderRecent by lazy { context.getString(R.string.recent) }

    /**
     * The block starts when the returned LiveData gets an active observer. It calls
     * fetchGalleryItems with its default, so every row is read.
     */
    fun fetchMedia(): LiveData<List<ItemMedia>> = liveData(ioDispatcher) {
        // Fetch media
        val files = fetchGalleryItems()
        // Post folders
        _folders.postValue(collectMediaFolders(files))
        // Emit items
        emit(files)
    }

    /**
     * A max of -1 means no limit. Any other value stops reading once that many items have been
     * collected.
     */
    private fun fetchGalleryItems(max: Int = -1): List<ItemMedia> {

        // The Files table covers all file types on the external volume, so the selection below
        // narrows it to images and videos.
        val collection = MediaStore.Files.getContentUri("external")

        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
        )

        val mediaTypeSelection = "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"

        val collected = mutableListOf<ItemMedia>()

        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(
                collection,
                projection,
                mediaTypeSelection,
                null,
                "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
            ) ?: throw RuntimeException("Cursor is null, stop fetching gallery")

            val id = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val mediaType = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            val width = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.WIDTH)
            val height = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.HEIGHT)
            val date = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
            val folder = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
            val duration = cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION)
            val size = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
            val name = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)

            while (cursor.moveToNext()) {
                // Catching ItemExceptions here to ignore individual file errors
                try {
                    val mediaId = cursor.getLong(id)
                    val uri = ContentUris.withAppendedId(collection, mediaId)

                    // A null width or height becomes 0, giving a Size of 0x0 rather than failing
                    // the row.
                    val itemW = if (cursor.isNull(width)) 0 else cursor.getInt(width)
                    val itemH = if (cursor.isNull(height)) 0 else cursor.getInt(height)
                    val itemFolder = cursor.getString(folder)
                    // Images have no duration, so a null here becomes 0.
                    val itemDuration = if (cursor.isNull(duration)) 0L else cursor.getLong(duration)
                    val itemDate = cursor.getLong(date)
                    val itemSize = cursor.getLong(size)
                    val itemName = cursor.getString(name)
                    // The extension is the text after the last dot: "clip.final.mp4" gives "mp4",
                    // while a name with no dot gives "*". A null name throws here, and the row is
                    // skipped.
                    val itemExtension = if (itemName.contains(".")) itemName.split(".").last() else "*"

                    // Any other media type throws, and the catch below drops just this row.
                    val type = when (cursor.getInt(mediaType)) {
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> MediaType.IMAGE
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> MediaType.VIDEO
                        else -> throw RuntimeException("Unsupported media type")
                    }

                    val item = ItemMedia(
                        id = mediaId,
                        uri = uri,
                        name = itemName,
                        size = Size(itemW, itemH),
                        folder = itemFolder,
                        type = type,
                        date = itemDate,
                        duration = itemDuration,
                        memorySize = itemSize,
                        extension = itemExtension
                    )

                    collected.add(item)
                    // With max = 3 the loop breaks right after the third item is added; with -1
                    // this test never passes.
                    if (max != -1 && collected.size == max) {
                        break
                    }
                } catch (e: Exception) {
                    // Only this row is lost; the loop goes on with the next row.
                    Log.e(TAG, "fetchGalleryItems ItemException:", e)
                }
            }
        } catch (e: Exception) {
            // A null cursor or a missing column ends the fetch. Whatever was collected before
            // that, often nothing, is still returned.
            Log.e(TAG, "fetchGalleryItems Exception:", e)
        } finally {
            // Closed in finally, so the cursor is released even after an exception.
            cursor?.close()
        }

        return collected
    }

    /**
     * Builds one entry per folder name plus a leading Recent entry that stands for all items.
     */
    private fun collectMediaFolders(files: List<ItemMedia>): List<ItemFolder> {
        val items = mutableListOf<ItemFolder>()
        // Building folders
        val folders = mutableMapOf<String, Int>()
        files.forEach { item ->
            // Exclude folder starting with "IMG_"
            if (!item.folder.startsWith("IMG_")) {
                // Counts items per folder: three files in "Camera" give Camera a count of 3.
                folders[item.folder] = folders.getOrElse(item.folder) { 0 } + 1
            }
        }

        folders.forEach { (folder, size) ->
            val subset = files.filter { item -> item.folder == folder }
            // The folder's thumbnail is its item with the largest date; it is null only if no item
            // matched.
            val image = subset.maxByOrNull { item -> item.date }
            items.add(
                ItemFolder(
                    name = folder,
                    size = size,
                    thumbnail = image?.uri
                )
            )
        }

        // Sorting folders
        if (items.size > 1)
            // Folders are sorted with the default String order, which is case-sensitive, so "Zoo"
            // sorts before "apps".
            items.sortBy { item -> item.name }

        // Recent is put first after sorting, so it stays at index 0. Its count is capped at 512:
        // 700 files show 512, 40 show 40. Its thumbnail is the newest file, or null when there are
        // no files.
        items.add(
            0,
            ItemFolder(
                name = folderRecent,
                size = if (files.size > 512) 512 else files.size,
                thumbnail = if (files.isNotEmpty()) files.first().uri else null
            )
        )

        return items
    }

    companion object {
        private const val TAG = "HomeRepository"
    }
}
