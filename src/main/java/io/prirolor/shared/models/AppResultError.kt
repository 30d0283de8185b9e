/*
 * Failure case holding text, a string resource id and throwable.
 */
package io.prirolor.shared.models

data class AppResultError<out T>(val msg: String?, val msgResId: Int?, val ex: Throwable?) : AppResult<T>() {
  override fun toString(): String {
    return "result: Error msg:$msg ex:$ex"
  }
}
