/*
 * In-progress case; data may carry a value or stay null.
 */
package io.prirolor.shared.models

class AppResultLoading<out T>(val data: T?) : AppResult<T>() {
  override fun toString(): String {
    return "result: Loading"
  }
}
