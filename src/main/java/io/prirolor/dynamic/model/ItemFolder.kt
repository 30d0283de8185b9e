/*
 * A folder entry for the gallery; isSelected sits outside the constructor, so equals, hashCode and
 * copy ignore it.
 */
package io.prirolor.dynamic.model

import android.net.Uri

data class ItemFolder(
    val name: String,
    val size: Int,
    val thumbnail: Uri?
) {
    var isSelected: Boolean = false
}
