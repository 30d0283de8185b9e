/*
 * An immutable gallery entry holding an id, a folder name, a content Uri and a date value.
 */
package io.prirolor.dynamic.model

import android.net.Uri

data class ItemGallery(val id: Long, val folder: String, val uri: Uri, val date: Long)
