/*
 * Maps front and back lenses to CameraX lens-facing constants.
 */
package photos.eyeq.dynamic.camera

import androidx.camera.core.CameraSelector

enum class LensFacing(val id: Int) { FRONT(CameraSelector.LENS_FACING_FRONT), BACK(CameraSelector.LENS_FACING_BACK) }
