/*
 * Creates an MP4 MediaMuxer whose output is registered in the MediaStore video collection, and
 * publishes that entry when muxing stops. On Android Q and later it inserts a pending row under
 * Movies/<outputFolder>, writes through a read-write file descriptor, and on stop closes the
 * descriptor and clears IS_PENDING. On older versions it writes to a file in the public Movies
 * directory, inserts a row that holds the path, and on stop asks the media scanner to index the
 * file. The muxer is created during construction, so the context must be alive then. Callers use
 * addTrack, start, writeSampleData and stop, read getResultPath, and release last.
 */
package photos.eyeq.dynamic.camera.record.muxer

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer

class MediaMuxerX(
    context: Context?,
    private val outputFile: String,
    private val outputFolder: String,
) {
    private val contextWeak = WeakReference(context)

    /**
     * Throws IllegalStateException if the context was null or has been collected.
     */
    private val contentResolver: ContentResolver get() = checkNotNull(contextWeak.get()).contentResolver

    private var contentValuesHolder: ContentValues? = null
    /**
     * Built once and cached, so later updates reuse the columns put during createMuxer; after
     * release it would be rebuilt with defaults only.
     */
    private val contentValues: ContentValues get() = contentValuesHolder ?: createContentValues().also { contentValuesHolder = it}

    private var outputUriHolder: Uri? = null
    private val outputUri: Uri get() = checkNotNull(outputUriHolder)

    private var fileDescriptor: ParcelFileDescriptor? = null
    private var outputPathHolder: String? = null
    private val outputPath: String get() = checkNotNull(outputPathHolder)

    /**
     * This must stay below the holder fields, because property initializers run top to bottom and
     * a holder declared later would reset to null what createMuxer stored.
     */
    private val muxer = createMuxer()

    fun getResultPath(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            outputUri.toString()
        } else {
            outputPath
        }
    }

    private fun createMuxer(): MediaMuxer {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // With a folder named "X" this is "Movies/X", a path relative to shared storage.
            val dest = "$movies$separator$outputFolder"
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, dest)
            // A pending row stays hidden from other apps until notifyGallery sets IS_PENDING back
            // to 0.
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 1)
            outputUriHolder = contentResolver
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
            fileDescriptor = contentResolver.openFileDescriptor(outputUri, "rw")
            val fileDescription = checkNotNull(fileDescriptor?.fileDescriptor)
            MediaMuxer(fileDescription, outputFormat)
        } else {
            this.outputPathHolder = createOutputPath()
            // Before Q the row is located by its DATA path, so the returned URI is not kept.
            contentValues.put(MediaStore.Video.Media.DATA, outputPath)
            contentResolver
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
            MediaMuxer(outputPath, outputFormat)
        }
    }

    private fun createOutputPath(): String {
        val folder = Environment.getExternalStoragePublicDirectory(movies)
        var folderFile = File("${folder.absolutePath}$separator$outputFolder")

        // mkdir creates only the final folder, not missing parent directories.
        if (!folderFile.exists()) {
            folderFile.mkdir()
        }

        // If the folder still does not exist, the failure is recorded in Crashlytics as a
        // non-fatal, and the file goes straight into the Movies directory.
        if (!folderFile.exists()) {
            val exception = IllegalStateException("Failed to create $outputFolder folder in ${folder.absolutePath}")
            Firebase.crashlytics.recordException(exception)
            folderFile = folder
        }
        // outputFile is used unchanged as the file name, as in ".../Movies/X/name.mp4".
        return "${folderFile.absolutePath}$separator$outputFile"
    }

    private fun createContentValues(): ContentValues {
        // defaults
        val currentTimestamp = System.currentTimeMillis()

        val values = ContentValues().apply {
            // These Images.Media constants are the shared media column names, so they also apply
            // to the video row.
            put(MediaStore.Images.Media.TITLE, outputFile)
            put(MediaStore.Images.Media.DISPLAY_NAME, outputFile)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            // DATE_ADDED is in seconds and DATE_TAKEN is in milliseconds, so 5432 ms becomes 5
            // here.
            put(MediaStore.Images.Media.DATE_ADDED, currentTimestamp / 1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.DATE_TAKEN, currentTimestamp)
            }
        }

        return values
    }

    fun start() = muxer.start()

    fun stop() {
        // The muxer is stopped first so that all data is written before the descriptor closes and
        // the entry becomes visible.
        muxer.stop()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Any failure while closing is ignored, so the entry is still published.
                fileDescriptor?.close()
            } catch (e : Exception) { }
            notifyGallery()
        } else {
            notifyGalleryLegacy()
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun notifyGallery() {
        // The cached values are reused, so this update also rewrites the title, name, type, dates
        // and relative path.
        contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
        contentResolver.update(outputUri, contentValues, null, null)
    }

    @Suppress("DEPRECATION")
    private fun notifyGalleryLegacy() {
        contextWeak.get()?.sendBroadcast(
            Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(outputPath)))
        )
        MediaScannerConnection.scanFile(
            contextWeak.get(), arrayOf(outputPath),
            arrayOf(mimeType), null
        )
    }

    /**
     * The returned index identifies the track in writeSampleData, and it must be obtained before
     * start.
     */
    fun addTrack(trackFormat: MediaFormat): Int = muxer.addTrack(trackFormat)

    fun writeSampleData(trackIndex: Int, encodedData: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        return muxer.writeSampleData(trackIndex, encodedData, bufferInfo)
    }

    fun release() {
        muxer.release()
        // Clearing the holders makes outputUri throw afterwards, and contentValues would be
        // recreated on next use.
        outputUriHolder = null
        contentValuesHolder = null
    }

    companion object {
        /**
         * The MPEG-4 container matches the "video/mp4" MIME type stored in the row.
         */
        private val outputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
        private const val mimeType = "video/mp4"
        private val separator = File.separator
        private val movies = Environment.DIRECTORY_MOVIES
    }
}
