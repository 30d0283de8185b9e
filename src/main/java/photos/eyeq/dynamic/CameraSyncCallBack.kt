/*
 * Module-internal callbacks signalling that the camera, the surface texture and a possibly null
 * video encoder are ready.
 */
package photos.eyeq.dynamic

import android.graphics.SurfaceTexture
import photos.eyeq.dynamic.camera.record.encoder.VideoEncoder

internal interface CameraSyncCallBack {

    fun onCameraReady()

    fun onSurfaceReady(texture: SurfaceTexture)

    fun onEncoderReady(encoder: VideoEncoder?)

}
