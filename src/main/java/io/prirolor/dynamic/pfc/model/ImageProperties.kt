/*
 * Groups one image's Uri, two ByteBuffers, a BatchParam and a preview, plus a result Bitmap that
 * is set later.
 */
package io.prirolor.dynamic.pfc.model

import android.graphics.Bitmap
import android.net.Uri
import java.nio.ByteBuffer

data class ImageProperties(
    val uri: Uri,
    val pixels: ByteBuffer,
    val profile: ByteBuffer,
    val params: BatchParam,
    val preview: Bitmap,
    var image: Bitmap? = null
)
