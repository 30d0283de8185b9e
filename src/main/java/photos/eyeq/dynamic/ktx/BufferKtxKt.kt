/*
 * Overwrites a float buffer from the start with an array, then rewinds to position zero; the limit
 * stays at capacity.
 */
package photos.eyeq.dynamic.ktx

import java.nio.FloatBuffer

fun FloatBuffer.insert(src: FloatArray) {
    clear()
    put(src).position(0)
}
