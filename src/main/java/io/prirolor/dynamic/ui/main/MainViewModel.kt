/*
 * Holds main-screen state: snack messages, a hidden sign-in trigger behind repeated logo taps, and
 * the sign-in result stream. Each ActivityResult given to onSignIn makes signInResult switch to a
 * new repository flow, so observers only see events from the latest attempt.
 */
package io.prirolor.dynamic.ui.main

import androidx.activity.result.ActivityResult
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import dagger.hilt.android.lifecycle.HiltViewModel
import io.prirolor.dynamic.model.AppSettings
import io.prirolor.dynamic.model.SnackMessage
import io.prirolor.dynamic.utils.SingleLiveEvent
import io.prirolor.shared.livedata.AppEvent
import javax.inject.Inject

@HiltViewModel
class MainViewModel @Inject constructor(
    private val repository: MainRepository,
    private val appSettings: AppSettings
) : ViewModel() {
    val snackMessage = SingleLiveEvent<SnackMessage>()
    private val logoClickCounter = MutableLiveData<Int>(0)
    private val _signInEvent = MutableLiveData<AppEvent<Unit>>()
    val singInEvent: LiveData<AppEvent<Unit>> = _signInEvent

    private val activityResult = MutableLiveData<ActivityResult>()
    val signInResult = activityResult.switchMap { repository.onSignIn(it) }

    fun getSignInRequired(): Boolean {
        return repository.isSignInRequired()
    }

    /**
     * postValue allows calls from any thread; the boolean flag marks the message as an error.
     */
    fun showErrorMessage(msg: String) {
        snackMessage.postValue(SnackMessage(msg, true))
    }

    fun showMessage(msg: String) {
        snackMessage.postValue(SnackMessage(msg, false))
    }

    /**
     * The seventh tap resets the count to 0 and posts one event, so taps 7, 14 and so on each
     * trigger it. Setting value directly requires the main thread.
     */
    fun onLogoClick() {
        logoClickCounter.value = (logoClickCounter.value ?: 0) + 1
        if (logoClickCounter.value == 7) {
            logoClickCounter.value = 0
            _signInEvent.postValue(AppEvent(Unit))
        }
    }

    fun onSignIn(result: ActivityResult) {
        activityResult.value = result
    }
}
