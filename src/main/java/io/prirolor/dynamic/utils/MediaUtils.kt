package io.prirolor.dynamic.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.util.Size
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.model.MediaType

object MediaUtils {

    /**
     * Builds the ItemMedia of an image given by uri (a shared image or a picked file), from what its
     * content provider reports and the image bounds. Returns null when the uri is not an image or
     * cannot be read, so callers can drop it.
     */
    fun fetchInfo(context: Context, uri: Uri): ItemMedia? {
        val resolver = context.contentResolver
        return try {
            if (resolver.getType(uri)?.startsWith("image/") != true) return null

            var name = uri.lastPathSegment ?: uri.toString()
            var sizeBytes = 0L
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        if (nameIndex != -1 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex)
                        if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) sizeBytes = cursor.getLong(sizeIndex)
                    }
                }

            // Only the bounds are decoded, not the pixels.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            if (options.outWidth <= 0 || options.outHeight <= 0) return null

            ItemMedia(
                id = uri.toString().hashCode().toLong(),
                uri = uri,
                name = name,
                size = Size(options.outWidth, options.outHeight),
                folder = "",
                type = MediaType.IMAGE,
                date = System.currentTimeMillis() / 1000,
                duration = 0L,
                memorySize = sizeBytes,
                // Same rule as the gallery scan: the text after the last dot, "*" without one.
                extension = if (name.contains(".")) name.split(".").last() else "*"
            )
        } catch (e: Exception) {
            Log.e("MediaUtils", "fetchInfo Exception:", e)
            null
        }
    }
}
