package io.prirolor.shared.livedata

/**
 * Content is handed out at most once through getContentIfNotHandled; peekContent ignores the flag.
 */
class AppEvent<out T>(private val content: T) {
  var hasBeenHandled = false
    private set // Allow external read but not write

  /**
   * Returns the content and prevents its use again.
   */
  fun getContentIfNotHandled(): T? {
    return if (hasBeenHandled) {
      null
    } else {
      // Set before returning, so any later call, from this or another observer, gets null.
      hasBeenHandled = true
      content
    }
  }

  /**
   * Returns the content, even if it's already been handled.
   */
  fun peekContent(): T = content

}
