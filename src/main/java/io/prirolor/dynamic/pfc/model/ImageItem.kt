package io.prirolor.dynamic.pfc.model

import android.graphics.Bitmap
import io.prirolor.dynamic.model.ItemMedia
import kotlin.random.Random

/**
 * Because equals never returns true, contains, indexOf and map lookups never find an instance;
 * only reference checks (===) can identify one.
 */
class ImageItem(
    val media: ItemMedia
) {
    override fun toString(): String {
        return "ImageItem id:${media.id} status:$status"
    }

    // Includes a random term, so the hash differs on every call.
    override fun hashCode(): Int {
        var result = media.hashCode()
        result = 31 * result + (cropped?.hashCode() ?: 0)
        result = 31 * result + (preview?.hashCode() ?: 0)
        result = 31 * result + status.hashCode()
        result = 31 * result + progress
        result = 31 * result + Random.nextInt(0, 100)
        return result
    }

    var cropped: Bitmap? = null
    var preview: Bitmap? = null
    /**
     * A new item starts as LOADING with progress 0.
     */
    var status = ImageStatus.LOADING
    var progress = 0

    // Never equal to anything, not even itself.
    override fun equals(other: Any?): Boolean {
        return false
    }

}
