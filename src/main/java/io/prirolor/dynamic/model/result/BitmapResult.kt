/*
 * Sealed success-or-error result; the companion builds either case and two flags test which one it
 * is.
 */
package io.prirolor.dynamic.model.result

sealed class BitmapResult<out T> {
    companion object {
        fun <T> success(data: T): BitmapResult<T> = BitmapResultSuccess(data)
        /**
         * The message falls back to the exception's message when msg is null.
         */
        fun <T> error(msg: String? = null, msgResId: Int? = null, ex: Throwable? = null): BitmapResult<T> =
            BitmapResultError<T>(msg ?: ex?.message, msgResId, ex)
    }

    val isSucceed get() = this is BitmapResultSuccess
    val isFailed get() = this is BitmapResultError
}
