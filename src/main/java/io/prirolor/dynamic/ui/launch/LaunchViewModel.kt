/*
 * View model for the launch screen. It emits startAppEvent once app initialisation has succeeded
 * and the launch animation has reached state 3. initResult calls repository.initApp again whenever
 * initTime changes, which is how onRetry restarts it. The mediator checks both conditions from
 * whichever source changes last.
 */
package io.prirolor.dynamic.ui.launch

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import dagger.hilt.android.lifecycle.HiltViewModel
import io.prirolor.dynamic.core.BaseViewModel
import io.prirolor.dynamic.model.AppSettings
import io.prirolor.shared.models.AppResult
import javax.inject.Inject

@HiltViewModel
class LaunchViewModel @Inject constructor(
  repository: LaunchRepository,
  private val appSettings: AppSettings
) : BaseViewModel(repository) {
  /**
   * Emits Unit each time either source changes while both conditions hold, so it can fire more
   * than once.
   */
  private val startAppSource = MediatorLiveData<Unit>()
  val startAppEvent: LiveData<Unit> = startAppSource

  /**
   * Animation state.
   */
  private val animState = MutableLiveData<Int>()

  private val initTime = MutableLiveData<Long>().apply {
    value = System.currentTimeMillis()
  }

  /**
   * Each new initTime value switches to a fresh LiveData from initApp and drops the previous one.
   */
  val initResult: LiveData<AppResult<Unit>> = initTime.switchMap {
    repository.initApp()
  }

  init {
    // The initialisation result and the animation state are observed independently.
    // Once both are ready (success and finished animation), the app is launched.
    startAppSource.addSource(initResult) {
      // Both sources check the same condition because either can finish first. For example, if
      // init succeeds while animState is 2, nothing is emitted, and the later setAnimState(3)
      // triggers the other branch.
      if (it.isSucceed && animState.value == 3) {
        startAppSource.value = Unit
      }
    }

    startAppSource.addSource(animState) {

      // initResult.value is null until the first result arrives, and the `== true` check treats
      // that as not ready.
      if (initResult.value?.isSucceed == true && it == 3) {
        startAppSource.value = Unit
      }
    }
  }

  /**
   * Reads appSettings on every access rather than caching the value.
   */
  val showOnboarding: Boolean
    get() = appSettings.showOnboarding

  /**
   * Only state 3 counts toward launching; other values are just stored and logged.
   */
  fun setAnimState(state: Int) {
    animState.value = state

    Log.d("LaunchViewModel", "setAnimState: ${when (state) {
      0 -> "STATE_NOT_STARTED"

      1 -> "STATE_TRACE_STARTED"

      2 -> "STATE_FILL_STARTED"

      3 -> "STATE_FINISHED"

      else -> "STATE_UNKNOWN_$state"
    }}")
  }

  fun onRetry() {
    // Setting a new value makes switchMap call initApp again.
    initTime.value = System.currentTimeMillis()
  }
}
