package photos.eyeq.xcrop.callback

/**
 * Notified after the image matrix is rotated or scaled, with the resulting angle (degrees) or
 * scale.
 */
interface TransformImageListener {
    fun onRotate(currentAngle: Float)
    fun onScale(currentScale: Float)
}
