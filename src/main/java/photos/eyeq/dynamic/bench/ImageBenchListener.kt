/*
 * Callbacks reporting how long texture loading, pixel reading and rendering took.
 */
package photos.eyeq.dynamic.bench

interface ImageBenchListener {
    fun onLoadTexture(time: Long)
    fun onReadPixels(time: Long)
    fun onRender(time: Long)
}
