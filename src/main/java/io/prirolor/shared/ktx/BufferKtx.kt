/*
 * Copies the buffer from index zero up to its limit into a new array, leaving the position at the
 * limit.
 */
package io.prirolor.shared.ktx

import java.nio.ByteBuffer

fun ByteBuffer.toByteArray(): ByteArray {
    this.rewind()
    val byteArray = ByteArray(remaining())
    get(byteArray)
    return byteArray
}
