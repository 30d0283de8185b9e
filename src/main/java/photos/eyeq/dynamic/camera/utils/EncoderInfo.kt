/*
 * Holds one encoder's name, the result of each support check and its formatted maximum frame rate.
 */
package photos.eyeq.dynamic.camera.utils

data class EncoderInfo(
    val name: String,
    val isColor: Boolean,
    val isFormat: Boolean,
    val isSize: Boolean,
    val isSizeRate: Boolean,
    val maxFps: String
) {
    fun isUnsupported(): Boolean {
        return !isColor || !isFormat || !isSize || !isSizeRate
    }
}
