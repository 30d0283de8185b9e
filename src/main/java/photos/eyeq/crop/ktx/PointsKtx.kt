/*
 * Copies a corner array of the same size, rounding each value and the move offset, then pushes
 * each corner outward by extend. With extend 2, left-top (10,10) becomes (8,8).
 */
package photos.eyeq.crop.ktx

import kotlin.math.roundToInt

fun FloatArray.read(src: FloatArray, move: Float = 0f, extend: Float = 0f) {
    check(size == src.size)
    forEachIndexed { i, _ -> this[i] = src[i].roundToInt().toFloat() + move.roundToInt() }
    this[0] -= extend
    this[1] -= extend
    this[2] += extend
    this[3] -= extend
    this[4] += extend
    this[5] += extend
    this[6] -= extend
    this[7] += extend
}
