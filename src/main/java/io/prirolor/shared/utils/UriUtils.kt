/*
 * Turns a content Uri into a file system path by looking up the row behind it. Document Uris are
 * dispatched on their authority: external storage documents build the path directly from the
 * document id, while downloads and media documents are mapped to a downloads or MediaStore Uri and
 * queried through getDataColumn. Other content Uris are queried as they are, except Google Photos
 * ones; every other case, including file Uris, returns null.
 */
package io.prirolor.shared.utils

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log

object UriUtils {

    fun fetchRealPath(context: Context, uri: Uri): String? {
        var path: String? = null
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":")

                // A document id such as primary:DCIM/a.jpg splits into primary and DCIM/a.jpg,
                // giving the external storage directory plus /DCIM/a.jpg; ids on any other volume
                // leave the path null.
                if (split.first().equals("primary", ignoreCase = true))
                    path = Environment.getExternalStorageDirectory().toString() + "/" + split.last()
            } else if (isDownloadsDocument(uri)) {
                // The id is parsed as a number. A non-numeric id makes this function return
                // null.
                val id: String = DocumentsContract.getDocumentId(uri)
                val contentUri: Uri =
                    ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        id.toLongOrNull() ?: return null
                    )

                path = getDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":")
                // An id such as image:42 selects the images collection and queries _id=42; an
                // unknown prefix leaves contentUri null and the result null.
                val contentUri: Uri? = when (split.first()) {
                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> null
                }

                val selectionArgs = arrayOf(split.last())
                contentUri?.let {
                    path = getDataColumn(context, it, "_id=?", selectionArgs)
                }
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // Returns the Uri's last path segment, which is not a file system path.
            if (isGooglePhotosUri(uri)) return uri.lastPathSegment
            path = getDataColumn(context, uri, null, null)
        }
        return path
    }

    private fun getDataColumn(context: Context, uri: Uri, selection: String?, args: Array<String>?)
            : String? {
        // Only the DATA column of the first matching row is read.
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        var cursor: Cursor? = null

        // Any exception, including getColumnIndexOrThrow finding no DATA column, is logged and
        // turned into null; finally closes the cursor on every path.
        try {
            cursor = context.contentResolver.query(uri, projection, selection, args, null)
            if (cursor != null && cursor.moveToFirst()) {
                val index: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                val path: String? = cursor.getString(index)

                return path
            }
        } catch (e: Exception) {
            Log.e("PathKtx", "getDataColumn Exception:", e)
        } finally {
            cursor?.close()
        }

        return null
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    private fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }


}
