/*
 * Callbacks for camera events; onMockFrame may return a replacement bitmap or null, and only
 * onRecordFinished has an empty default.
 */
package photos.eyeq.dynamic

import android.graphics.Bitmap
import android.util.Size
import android.view.MotionEvent
import photos.eyeq.dynamic.camera.AspectRatio

interface CameraListener {

    fun onMockFrame(bitmap: Bitmap): Bitmap?

    fun onAspectChange(aspectRatio: AspectRatio)

    fun onFocus(event: MotionEvent, size: Size)

    fun onRecordFinished(resultPath: String) {}

}
