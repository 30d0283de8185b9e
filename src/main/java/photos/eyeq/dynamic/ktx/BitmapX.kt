/*
 * Creates an empty bitmap of the given size using 32-bit ARGB_8888 pixels.
 */
package photos.eyeq.dynamic.ktx

import android.graphics.Bitmap
import android.util.Size

object BitmapX {
    fun create(size: Size): Bitmap {
        return Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
    }
}
