/*
 * Saves a processed bitmap as a JPEG in shared storage and carries over EXIF from the source
 * image. saveImage builds one file name, reads the source EXIF through the content resolver,
 * compresses the bitmap into a cache temp file, writes the copied tags into it, copies the bytes
 * into public storage and deletes the temp file. On Android 10 and later the copy goes through a
 * pending MediaStore entry; on older versions it is written straight to a folder on external
 * storage, then registered and scanned.
 */
package io.prirolor.shared.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log

import androidx.exifinterface.media.ExifInterface
import androidx.exifinterface.media.ExifInterface.TAG_IMAGE_LENGTH
import androidx.exifinterface.media.ExifInterface.TAG_IMAGE_WIDTH
import androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION

import io.prirolor.dynamic.utils.ExifTags

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class StorageUtilKtx(private val context: Context) {

    companion object {

        private const val FILE_PREFIX = "PerfectlyClear"
        private const val SAVE_FOLDER_NAME = "Perfectly Clear"
        /**
         * Tags not copied from the source, so the saved JPEG keeps the orientation and pixel size
         * of the newly compressed bitmap.
         */
        private val exifToSkip = setOf(
            TAG_ORIENTATION,
            TAG_IMAGE_WIDTH,
            TAG_IMAGE_LENGTH
        )

    }

    @Throws(IOException::class)
    fun saveImage(resultImage: Bitmap, originalImage: Uri) {
        val fileName = createFileName()
        // Read before anything is written; if the resolver returns no descriptor, the map stays
        // empty and the image is saved without copied tags.
        val exif = readExif(originalImage)

        val cache = saveImgToCache(resultImage, fileName)
        writeExifToImage(cache, exif)
        saveImageToStorage(cache, fileName)
        cache.delete()
    }

    @Throws(IOException::class)
    private fun saveImgToCache(bitmap: Bitmap, fileName: String): File {
        // A null suffix makes the temp name end in .tmp; quality 100 is the highest JPEG setting.
        val tempFile = File.createTempFile(fileName, null, context.cacheDir)
        val fos = FileOutputStream(tempFile)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        fos.close()

        return tempFile
    }

    @Throws(IOException::class)
    private fun readExif(originalImage: Uri): HashMap<String, String> {
        val map = hashMapOf<String, String>()

        val imgFD: ParcelFileDescriptor? =
            context.contentResolver.openFileDescriptor(originalImage, "r")
        imgFD?.use {
            val ei = ExifInterface(it.fileDescriptor)
            for (tag in ExifTags.tags) {
                if (ei.hasAttribute(tag)) {
                    val value = ei.getAttribute(tag)
                    // Blank values are dropped, so only tags with real content are carried over.
                    if (!value.isNullOrBlank()) {
                        Log.d("StorageUtilKtx", "readExif: tag:$tag value:$value")
                        map[tag] = value
                    }
                }
            }
        }
        return map
    }

    @Throws(IOException::class)
    private fun writeExifToImage(img: File, exif: HashMap<String, String>) {
        val ei = ExifInterface(img)
        // This loop and the last one only log the tags before and after copying; they change
        // nothing.
        Log.i("StorageUtilKtx", "writeExifToImage: #######BEFORE#######")
        for (tag in ExifTags.tags) {
            if (ei.hasAttribute(tag)) {
                val value = ei.getAttribute(tag)
                if (!value.isNullOrBlank()) {
                    Log.d("StorageUtilKtx", "writeExifToImage: tag:$tag value:$value")
                }
            }
        }

        Log.i("StorageUtilKtx", "writeExifToImage: ######AFTER######")
        for (data in exif.entries)
            if (!exifToSkip.contains(data.key))
                ei.setAttribute(data.key, data.value)
        // setAttribute only changes the in-memory set; saveAttributes rewrites the file so the
        // tags persist.
        ei.saveAttributes()
        for (tag in exif.keys) {
            if (ei.hasAttribute(tag)) {
                val value = ei.getAttribute(tag)
                if (!value.isNullOrBlank()) {
                    Log.d("StorageUtilKtx", "writeExifToImage: tag:$tag value:$value")
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun saveImageToStorage(imageFile: File, fileName: String) {
        val resolver: ContentResolver = context.contentResolver
        val contentValues = createContentValues(fileName)

        if (SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.apply {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures${File.separator}$SAVE_FOLDER_NAME")
                // IS_PENDING 1 keeps the entry hidden from other apps while the bytes are copied;
                // the update below sets it to 0 to publish it.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                ?: throw RuntimeException("ContentResolver insert failed")
            copyFile(imageFile, uri)

            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, contentValues, null, null)
        } else {
            // Условия для Android < 10
            val targetFolder = File(
                Environment.getExternalStorageDirectory().toString() + File.separator + SAVE_FOLDER_NAME
            )
            // Files go directly into a folder at the root of external storage, created on first
            // use.
            if (!targetFolder.exists()) targetFolder.mkdirs()

            val targetFile = File(targetFolder, fileName)
            val uri = Uri.fromFile(targetFile)
            copyFile(imageFile, uri)

            // The row records the file's absolute path in DATA, and both the broadcast and
            // scanFile ask the media scanner to index the new file.
            contentValues.put(MediaStore.Images.Media.DATA, targetFile.absolutePath)
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
            context.sendBroadcast(intent)
            MediaScannerConnection.scanFile(
                context,
                arrayOf(targetFile.absolutePath),
                arrayOf("image/jpeg"),
                null
            )
        }
    }

    @Throws(IOException::class)
    private fun copyFile(src: File, dest: Uri) {
        val srcStream = FileInputStream(src)
        val destStream = context.contentResolver.openOutputStream(dest)
            ?: throw RuntimeException("ContentResolver openOutputStream failed")
        // use closes both streams even if the copy fails; the copy uses a 1024-byte buffer.
        srcStream.use { input ->
            destStream.use { output -> input.copyTo(output, 1024) }
        }
    }

    /**
     * Names have second resolution: 1234567 ms gives PerfectlyClear_1234.jpeg, so two saves in the
     * same second share a name.
     */
    private fun createFileName(): String =
        FILE_PREFIX + "_" + System.currentTimeMillis() / 1000 + ".jpeg"

    private fun createContentValues(fileName: String) = ContentValues().apply {
        val nowInMilis = System.currentTimeMillis()
        val nowInSec = nowInMilis / 1000
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        put(MediaStore.Images.Media.DATE_ADDED, nowInSec)
        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        if (SDK_INT >= Build.VERSION_CODES.Q) {
            // DATE_ADDED is in seconds but DATE_TAKEN in milliseconds, so the second count is
            // scaled back: 1234567 ms becomes 1234 s and then 1234000 ms.
            put(MediaStore.Images.Media.DATE_TAKEN, nowInSec * 1000)
        }
    }

}
