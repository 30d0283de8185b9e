/*
 * Saves edited bitmaps as JPEG files, either in the shared Pictures collection under the
 * FOLDER_NAME subfolder or in a private cache folder, and copies EXIF tags from the source image
 * where one is given. Camera saves take a timestamp name and write the bitmap straight to the
 * gallery. Gallery and cache saves first write a file so the source's EXIF can be written into it;
 * gallery saves then copy that temp file to the gallery and delete it. On Android Q and later,
 * gallery writes go through MediaStore with an IS_PENDING row; on older versions they write into
 * the public Pictures folder, insert a DATA row and ask the media scanner to index the file.
 */
package io.prirolor.dynamic.utils

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.annotation.WorkerThread
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StorageUtil(private val context: Context) {

    /**
     * FileProvider authority built from the package name; only saveToCache uses it to turn cache
     * files into content URIs.
     */
    private val authority by lazy { context.packageName + ".provider" }

    /**
     * The name has no '.', so it only gains the suffix. On Q and later the result is a content URI
     * string; on older versions it is an absolute file path. The save functions return null only
     * when neither input is given, so checkNotNull does not fire here.
     */
    fun saveCameraImage(bitmap: Bitmap) = createImageName(nameFormatter.format(LocalDateTime.now())).run {
        checkNotNull(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) saveToGallery(bitmap = bitmap, imageName = this)
        else saveToGalleryLegacy(bitmap = bitmap, imageName = this))
    }

    /**
     * The temp file must exist before EXIF can be written, because ExifInterface edits a file in
     * place. On older versions the returned Uri is parsed from a plain path and has no scheme.
     */
    @WorkerThread
    fun saveGalleryImage(resultImage: Bitmap, originalImage: Uri, originalName: String) = createImageName(namePrefix = originalName).let { imageName ->
        val file = saveToTmp(resultImage, imageName)
        writeExifToImage(file, readExif(originalImage))
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) saveToGallery(imageFile = file, imageName = imageName)
        else saveToGalleryLegacy(imageFile = file, imageName = imageName)).also {
            file.delete()
        }.let { Uri.parse(checkNotNull(it)) }
    }

    /**
     * Runs on the IO dispatcher. The same originalName always yields the same file name, so a
     * repeated call overwrites the earlier cache file.
     */
    suspend fun saveToCache(bitmap: Bitmap, sourceUri: Uri, originalName: String) = withContext(Dispatchers.IO) {
        val fileName = createImageName(originalName)
        val cacheDir = File(context.cacheDir, CACHE_DIR)
        if (!cacheDir.exists()) cacheDir.mkdirs()
        val imageFile = File(cacheDir, fileName)
        FileOutputStream(imageFile).run {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, this)
            close()
        }
        writeExifToImage(imageFile, readExif(sourceUri))
        return@withContext FileProvider.getUriForFile(context, authority, imageFile)
    }

    /**
     * Deletes the folder and everything in it; saveToCache recreates the folder on its next call.
     */
    fun clearCache() {
        File(context.cacheDir, CACHE_DIR).deleteRecursively()
    }

    /**
     * Keeps only the tags listed in ExifTags.tags that have a non-blank value. If no descriptor
     * can be opened, the map stays empty and no EXIF is copied.
     */
    private fun readExif(originalImage: Uri) = hashMapOf<String, String>().apply {
        context.contentResolver.openFileDescriptor(originalImage, "r")?.let { pfd ->
            ExifInterface(pfd.fileDescriptor).also { ei ->
                ExifTags.tags.forEach { tag ->
                    if (ei.hasAttribute(tag)) {
                        ei.getAttribute(tag)?.takeIf { it.isNotBlank() }?.let { put(tag, it) }
                    }
                }
            }
            pfd.close()
        }
    }

    /**
     * Written to the cacheDir root rather than CACHE_DIR, so clearCache does not remove it. A null
     * suffix makes createTempFile add random digits and ".tmp" after the prefix.
     */
    private fun saveToTmp(bitmap: Bitmap, imageName: String) =
        File.createTempFile(imageName, null, context.cacheDir).apply {
            FileOutputStream(this).run {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, this)
                close()
            }
        }

    /**
     * Orientation, width and length are never copied, because the saved pixels come from the
     * bitmap, whose size and rotation may differ from the source. saveAttributes rewrites the
     * file.
     */
    private fun writeExifToImage(img: File, exif: HashMap<String, String>) {
        ExifInterface(img).also { ei ->
            exif.forEach { (key, value) ->
                if (key !in exifToSkip) ei.setAttribute(key, value)
            }
        }.saveAttributes()
    }

    /**
     * Returns null only when both inputs are null; if both were given, both would be written to
     * the same stream.
     */
    private fun saveToGallery(bitmap: Bitmap? = null, imageFile: File? = null, imageName: String) = (bitmap ?: imageFile)?.let {
        val resolver = context.contentResolver
        val images: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val imageContentValues = createContentValues(imageName).apply {
            put(MediaStore.MediaColumns.RELATIVE_PATH, picturesDir + separator + FOLDER_NAME)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // A failed insert throws IllegalStateException; nothing has been written yet at that
        // point.
        val imageMediaStoreUri = checkNotNull(resolver.insert(images, imageContentValues))
        resolver.openOutputStream(imageMediaStoreUri).let { out ->
            checkNotNull(out).also { outNN ->
                bitmap?.let { saveBitmapToStream(bitmap, outNN) }
                imageFile?.let { saveFileToStream(imageFile, outNN) }
            }
        }
        imageContentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(imageMediaStoreUri, imageContentValues, null, null)
        imageMediaStoreUri
    }?.toString()

    @Suppress("DEPRECATION")
    @WorkerThread
    private fun saveToGalleryLegacy(bitmap: Bitmap? = null, imageFile: File? = null, imageName: String) = (bitmap ?: imageFile)?.let {
        val directory = Environment.getExternalStoragePublicDirectory(picturesDir)
        File(directory.toString() + separator + FOLDER_NAME).apply {
            if (!exists()) mkdir()
            // If the subfolder still cannot be created, the failure is reported to Crashlytics and
            // the image is saved in the Pictures root instead.
            if (!exists()) Firebase.crashlytics.recordException(
                IllegalStateException("Failed to create $FOLDER_NAME folder in ${directory.absolutePath} destination")
            )
        }.run { if (exists()) this else directory }.let { imageDir ->
            File(imageDir, imageName).also {
                // The helper functions close this stream.
                FileOutputStream(it).run {
                    bitmap?.let { bm -> saveBitmapToStream(bm, this) }
                    imageFile?.let { iF -> saveFileToStream(iF, this) }
                }
            }.absolutePath
        }.also { imageAbsPath ->
            context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, createContentValues(imageName).apply {
                    put(MediaStore.MediaColumns.DATA, imageAbsPath)
                }
            )
            context.sendBroadcast(
                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(imageAbsPath)))
            )
            MediaScannerConnection.scanFile(context, arrayOf(imageAbsPath), arrayOf(imageMimeType), null)
        }
    }

    private fun createImageName(namePrefix: String): String {
        // drops the extension and joins the remaining dot-separated parts with '_'
        val cleanedName = with(namePrefix) {
            // Example: "a.b.png" becomes "a_b"; a name without a dot is kept whole.
            if ('.' in this) split('.').dropLast(1).joinToString("_")
            else namePrefix
        }
        return "${cleanedName}_Radiant_Photo.jpg"
    }

    private fun createContentValues(outputName: String) = ContentValues().apply {
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so the seconds value is
        // multiplied back by 1000.
        val timeInSeconds = System.currentTimeMillis() / 1000
        put(MediaStore.MediaColumns.MIME_TYPE, imageMimeType)
        put(MediaStore.MediaColumns.DATE_ADDED, timeInSeconds)
        put(MediaStore.MediaColumns.DISPLAY_NAME, outputName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.MediaColumns.DATE_TAKEN, timeInSeconds * 1000)
    }

    private fun saveFileToStream(src: File, outputStream: OutputStream) {
        // Copy errors are passed on; the stream is still closed.
        try { src.inputStream().use { input -> input.copyTo(outputStream, bufferSize = 1024) } }
        finally { outputStream.close() }
    }

    private fun saveBitmapToStream(bitmap: Bitmap, outputStream: OutputStream) {
        @Suppress("TooGenericExceptionCaught")
        try {
            // A false return from compress becomes an IllegalStateException. It is logged and
            // rethrown, and the stream is closed in every case, so callers must not reuse it.
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) { "Bitmap compression failed" }
        } catch (e: Exception) {
            Log.e("StorageUtil", "saveBitmapToStream Exception:", e)
            throw e
        } finally { outputStream.close() }
    }

    companion object {
        private const val CACHE_DIR = "img_cache"
        private const val FOLDER_NAME = "Radiant Photo"
        private const val imageMimeType = "image/jpeg"

        private val picturesDir: String = Environment.DIRECTORY_PICTURES
        private val separator: String = File.separator
        /**
         * Gives 15-character names made of eight date digits, an underscore and six time digits.
         */
        private val nameFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
        @Suppress("MaxLineLength")
        private val exifToSkip = setOf(ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_IMAGE_LENGTH)
    }
}
