/*
 * Callback through which crop bounds report a new aspect ratio.
 */
package photos.eyeq.xcrop.callback

interface CropBoundsChangeListener {
    fun onCropAspectRatioChanged(cropRatio: Float)
}
