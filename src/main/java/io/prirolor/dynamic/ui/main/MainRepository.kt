/*
 * Turns a Google sign-in activity result into a Firebase session, then grants unlimited access
 * only if the signed-in email appears in the Firestore staff collection. onSignIn runs the flow as
 * a LiveData that emits a loading event, then an error event or the result of checkCredentials.
 * Each failure records an exception to Crashlytics and emits an error that carries a string
 * resource. The email saved to AppSettings here is what checkCredentials and isSignInRequired read
 * back later.
 */
package io.prirolor.dynamic.ui.main

import androidx.activity.result.ActivityResult
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import io.prirolor.dynamic.R
import io.prirolor.dynamic.core.BaseRepository
import io.prirolor.dynamic.core.ioDispatcher
import io.prirolor.dynamic.model.AppSettings
import io.prirolor.dynamic.utils.ktx.awaitResult
import io.prirolor.shared.livedata.AppEvent
import io.prirolor.shared.models.AppResult
import io.prirolor.shared.models.AppResultError
import io.prirolor.shared.models.AppResultLoading
import io.prirolor.shared.models.AppResultSuccess
import javax.inject.Inject
import kotlinx.coroutines.delay

class MainRepository @Inject constructor(
    private val appSettings: AppSettings
) : BaseRepository() {
    private val auth by lazy { Firebase.auth }
    private val crashlytics by lazy { Firebase.crashlytics }
    private val firestone by lazy { Firebase.firestore }

    /**
     * The block runs on ioDispatcher once observed and stops after its last emit, so observers get
     * one loading event and at most one result event.
     */
    fun onSignIn(activityResult: ActivityResult): LiveData<AppEvent<AppResult<Unit>>> =
        liveData(ioDispatcher) {
            emit(AppEvent(AppResult.loading()))

            // Signing out first means a failed attempt does not leave an earlier Firebase user
            // signed in.
            auth.signOut()
            delay(150L)

            val task = GoogleSignIn.getSignedInAccountFromIntent(activityResult.data)
            val googleAccount = task.awaitResult()
            // A null token ends the block with no further emit; the error branch has already
            // emitted its own error before yielding null.
            val token = when (googleAccount) {
                is AppResultSuccess -> googleAccount.data.idToken
                is AppResultError -> {
                    crashlytics.recordException(RuntimeException("Failed login to Google", googleAccount.ex))
                    emit(AppEvent(AppResult.error(null, R.string.error_sign_in)))
                    null
                }
                is AppResultLoading -> throw IllegalStateException()
            } ?: return@liveData

            val credential = GoogleAuthProvider.getCredential(token, null)
            val firebaseResult = auth.signInWithCredential(credential)
            when (val signInResult = firebaseResult.awaitResult()) {
                is AppResultSuccess -> {
                    // Without a stored email, checkCredentials cannot match the staff list, so a
                    // missing email is reported as a sign-in error.
                    val email = auth.currentUser?.email
                    if (email == null) {
                        crashlytics.recordException(RuntimeException("Failed to get user email"))
                        emit(AppEvent(AppResult.error(null, R.string.error_sign_in)))
                        return@liveData
                    }
                    appSettings.saveUser(email)
                }
                is AppResultError -> {
                    crashlytics.recordException(RuntimeException("Failed login to Firebase", signInResult.ex))
                    emit(AppEvent(AppResult.error(null, R.string.error_sign_in)))
                    return@liveData
                }
                is AppResultLoading -> throw IllegalStateException()
            }

            // A user who signed in to Firebase but is not staff still ends with an error here.
            emit(AppEvent(checkCredentials()))
        }

    /**
     * Returns true for a null or anonymous user, and for any user when no email is saved.
     */
    fun isSignInRequired(): Boolean {
        auth.currentUser?.let {
            if (!it.isAnonymous && appSettings.userEmail != null)
                return false
        }
        return true
    }

    private suspend fun checkCredentials(): AppResult<Unit> {
        val email = appSettings.userEmail
        if (email == null) {
            crashlytics.recordException(RuntimeException("Failed to read local email"))
            return AppResult.error(null, R.string.error_sign_in)
        }

        // The clear is awaited before the staff read, but its result is ignored, so a failure here
        // does not stop the check.
        val clearPersistence = firestone.clearPersistence()
        clearPersistence.awaitResult()

        val task = firestone.collection("staff")
        val staffList = task.awaitResult()
        when (staffList) {
            is AppResultSuccess -> {
                // Matching is exact and case-sensitive; the first match applies unlimited access
                // and returns, and documents without an email field are skipped.
                for (document in staffList.data) {
                    if (document.getString("email")?.equals(email) == true) {
                        appSettings.applyUnlimited()
                        return AppResult.success(Unit)
                    }
                }
            }
            is AppResultError -> {
                crashlytics.recordException(RuntimeException("Failed to get staff from firestone", staffList.ex))
                return AppResult.error(null, R.string.error_sign_in)
            }
            is AppResultLoading -> throw IllegalStateException()
        }

        // Reached when the read succeeds but nothing matches, including an empty collection.
        crashlytics.recordException(RuntimeException("User is not in staff list"))
        return AppResult.error(null, R.string.error_staff_list)
    }
}
