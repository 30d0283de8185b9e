/*
 * Receives a finished bitmap once it is ready.
 */
package photos.eyeq.dynamic

import android.graphics.Bitmap

interface ImageResultListener {

    fun onReady(bitmap: Bitmap)

}
