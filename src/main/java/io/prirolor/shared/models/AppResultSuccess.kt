/*
 * Success case carrying the produced data; toString prints that data.
 */
package io.prirolor.shared.models

data class AppResultSuccess<out T>(val data: T) : AppResult<T>() {
    override fun toString(): String {
        return "result: Success data: $data"
    }
}
