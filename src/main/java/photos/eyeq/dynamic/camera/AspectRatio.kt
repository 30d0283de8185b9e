/*
 * Each constant holds width over height as a Float; the f suffix avoids integer division, which
 * would give 1.
 */
package photos.eyeq.dynamic.camera

enum class AspectRatio(val ratio: Float) {
    ASP_16x9(16/9f),
    ASP_4x3(4/3f)
}
