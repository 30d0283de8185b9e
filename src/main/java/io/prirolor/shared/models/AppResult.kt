/*
 * Represents an operation's outcome as success with data, error with details, or loading with
 * optional data; the companion factories build each case.
 */
package io.prirolor.shared.models

sealed class AppResult<out T> {
  companion object {
    fun <T> success(data: T): AppResult<T> = AppResultSuccess(
        data
    )

    /**
     * A null message falls back to the throwable's message, so error(throwable = IOException("x"))
     * yields msg "x".
     */
    fun <T> error(message: String? = null, errorStringRes: Int? = null, throwable: Throwable? = null): AppResult<T> = AppResultError(
      message ?: throwable?.message,
      msgResId = errorStringRes,
      throwable
    )

    fun <T> loading(date: T? = null): AppResult<T> = AppResultLoading(
        date
    )
  }

  val isSucceed get() = this is AppResultSuccess

  val isFailed get() = this is AppResultError
}
