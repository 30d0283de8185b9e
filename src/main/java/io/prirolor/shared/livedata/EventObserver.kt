package io.prirolor.shared.livedata

import androidx.lifecycle.Observer

/**
 * An Observer for [AppEvent]s, simplifying the pattern of checking if the [AppEvent]'s content has
 * already been handled.
 *
 * [onEventUnhandledContent] is *only* called if the [AppEvent]'s contents has not been handled.
 */

class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<AppEvent<T>> {
  override fun onChanged(event: AppEvent<T>) {
    // A null event, an already handled one, or null content all skip the callback, so null
    // payloads never reach it.
    event?.getContentIfNotHandled()?.let {
      onEventUnhandledContent(it)
    }
  }
}
