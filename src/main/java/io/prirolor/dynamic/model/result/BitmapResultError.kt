/*
 * Error case holding an optional message, resource id and cause.
 */
package io.prirolor.dynamic.model.result

data class BitmapResultError<out T>(val msg: String?, val msgResId: Int?, val ex: Throwable?): BitmapResult<T>() {
    override fun toString() = "result: Error msg:$msg ex:$ex"
}
