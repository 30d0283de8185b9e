/*
 * Success case wrapping the produced data, printed by toString.
 */
package io.prirolor.dynamic.model.result

data class BitmapResultSuccess<out T>(val data: T): BitmapResult<T>() {
    override fun toString() = "result: Success data: $data"
}
