/*
 * Callbacks to apply a mockup from a possibly null last frame, or to clear it.
 */
package photos.eyeq.dynamic

import android.graphics.Bitmap

interface CameraMockupListener {

    fun onApplyMockup(lastFrame: Bitmap?)

    fun onClearMockup()

}
