/*
 * Runs the app's startup sequence on the IO dispatcher and reports it as LiveData that emits
 * loading and then one final success or error. The steps sign the user in anonymously through
 * Firebase Auth, check staff status, load licence keys from Firestore, and start the dynamic
 * processor and PerfectlyClear with those keys. AppSettings holds the state shared between steps
 * and launches: cached keys, the user email and the unlimited flag. Expired keys are cleared from
 * it so that a later launch fetches them again.
 */
package io.prirolor.dynamic.ui.launch

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.google.firebase.auth.ktx.auth
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import io.prirolor.dynamic.R
import io.prirolor.dynamic.core.BaseRepository
import io.prirolor.dynamic.core.ioDispatcher
import io.prirolor.dynamic.model.AppKeys
import io.prirolor.dynamic.model.AppSettings
import io.prirolor.dynamic.pfc.PerfectlyClear
import io.prirolor.dynamic.utils.ktx.awaitResult
import io.prirolor.shared.models.AppResult
import io.prirolor.shared.models.AppResultError
import io.prirolor.shared.models.AppResultLoading
import io.prirolor.shared.models.AppResultSuccess
import javax.inject.Inject
import photos.eyeq.dynamic.DynamicProcessor

class LaunchRepository @Inject constructor(
        private val appSettings: AppSettings,
        private val dynamicProcessor: DynamicProcessor,
        private val perfectlyClearX: PerfectlyClear) : BaseRepository() {
    private val auth = Firebase.auth
    private val crashlytics = Firebase.crashlytics
    private val firestone = Firebase.firestore

    /**
     * Every step runs regardless of failures. The auth and key-fetch results are discarded, so
     * observers only see the outcome of initPfcDynamic. The staff check is skipped.
     */
    fun initAppDemo(): LiveData<AppResult<Unit>> {
        Log.d("LaunchRepository", "initAppDemo: ")

        return liveData(ioDispatcher) {
            emit(AppResult.loading())
            onAuthUser()
            onFetchKeys()
            val result = initPfcDynamic()
            emit(result)
        }
    }

    /**
     * Each step stops the sequence on failure. Auth and the staff check must pass before any key
     * work is done.
     */
    fun initApp(): LiveData<AppResult<Unit>> = liveData(ioDispatcher) {
        emit(AppResult.loading())

        var result: AppResult<Unit>

        result = onAuthUser()
        if (result.isFailed) {
            emit(result)
            return@liveData
        }

        result = checkUnlimited()
        if (result.isFailed) {
            emit(result)
            return@liveData
        }

        // Cached keys are tried first to avoid a Firestore read. If that init fails because a key
        // is missing, the certificate has expired or PerfectlyClear fails, the error is not
        // emitted. The flow falls through to a refetch and retries init exactly once.
        if (appSettings.hasKeys) {
            result = initPfcDynamic()
            if (result.isSucceed) {
                emit(result)
                return@liveData
            }
        }

        result = onFetchKeys()
        if (!result.isSucceed) {
            emit(result)
            return@liveData
        }

        result = initPfcDynamic()
        emit(result)
    }

    /**
     * An existing user returns success at once. Otherwise sign-in is attempted, and the step also
     * fails if sign-in reported success but currentUser is still null.
     */
    private suspend fun onAuthUser(): AppResult<Unit> {
        if (auth.currentUser != null) {
            return AppResult.success(Unit)
        }

        val result = auth.signInAnonymously().awaitResult()
        if (result is AppResultError) {
            crashlytics.recordException(RuntimeException("Failed to signInAnonymously", result.ex))
            return AppResult.error(errorStringRes = R.string.error_cert)
        }
        if (auth.currentUser == null) {
            crashlytics.recordException(RuntimeException("Firebase user is null"))
            return AppResult.error(errorStringRes = R.string.error_cert)
        }
        return AppResult.success(Unit)
    }

    private suspend fun onFetchKeys(): AppResult<Unit> {
        // The clear result is only logged, so the document read below proceeds whether or not
        // clearing succeeded.
        val clearResult = firestone.clearPersistence().awaitResult()
        Log.d("LaunchRepository", "onFetchKeys: clear result: $clearResult")

        val result = firestone.collection(DB_KEYS_PATH).document(DB_APP_PATH).awaitResult()
        return when (result) {
            is AppResultSuccess -> {
                val keys = AppKeys(result.data)
                Log.d("LaunchRepository", "onFetchKeys: Success $keys")
                // Invalid keys are never saved, so AppSettings keeps whatever keys it held before.
                if (keys.isValid) {
                    appSettings.saveKeys(keys)
                    AppResult.success(Unit)
                } else {
                    crashlytics.recordException(RuntimeException("Failed to map app certificates"))
                    AppResult.error(errorStringRes = R.string.error_cert)
                }
            }
            is AppResultError -> {
                Log.e("LaunchRepository", "onFetchKeys: Exception:", result.ex)
                crashlytics.recordException(RuntimeException("Failed to get keys from firestone", result.ex))
                AppResult.error(errorStringRes = R.string.error_cert)
            }
            is AppResultLoading -> throw IllegalStateException()
        }
    }

    private suspend fun initPfcDynamic(): AppResult<Unit> {
        Log.d("LaunchRepository", "initPfcDynamic: ")
        // A missing key or certificate returns early, before the processor is touched. These
        // errors carry only a message, with no string resource.
        val apiKey = appSettings.dynamicApiKey ?: return AppResult.error(message = "Api key is null")
        val cert = appSettings.dynamicCert ?: return AppResult.error(message = "Cert is null")

        dynamicProcessor.setLicence(apiKey, cert)
        dynamicProcessor.setDeflickerParams(4, 0.1f, 0.9f)
        dynamicProcessor.init(false)

        // daysLeft is read after init, which runs with the licence and certificate set above.
        val daysLeft = dynamicProcessor.getDaysLeft()
        Log.d("LaunchRepository", "initPfcDynamic: daysLeft: $daysLeft")
        // The check is strictly greater than one. A value of 2 proceeds and PerfectlyClear's
        // result becomes the outcome, while 1 or 0 counts as expired.
        return if (daysLeft > 1) {
            perfectlyClearX.init(apiKey, cert)
        } else {
            // Clearing the keys here prevents the expired pair from being reused on the next init
            // attempt.
            appSettings.clearKeys()
            AppResult.error(message = "Dynamic certificate is expired", errorStringRes = R.string.error_cert)
        }
    }

    /**
     * Users already marked unlimited, or with no stored email, pass without any Firestore read.
     */
    private suspend fun checkUnlimited(): AppResult<Unit> {
        if (appSettings.isUnlimited) return AppResult.success(Unit)

        val userEmail = appSettings.userEmail ?: return AppResult.success(Unit)

        // the signed-in email must be listed in the staff collection
        firestone.clearPersistence().awaitResult()
        val result = firestone.collection(STAFF_PATH).awaitResult()
        return when (result) {
            is AppResultSuccess -> {
                // This is a linear scan of the staff documents that skips any entry without an
                // email. The comparison is exact and case-sensitive, and the first match sets the
                // unlimited flag so later launches skip this query.
                for (snapshot in result.data) {
                    val email = snapshot.getString(KEY_EMAIL)
                    if (email != null && email == userEmail) {
                        appSettings.applyUnlimited()
                        return AppResult.success(Unit)
                    }
                }

                // Any other signed-in email gets its stored user cleared and a sign-in error,
                // which stops initApp before any key work is done.
                appSettings.clearUser()
                crashlytics.recordException(RuntimeException("User is not in staff list"))
                AppResult.error(errorStringRes = R.string.error_sign_in)
            }
            is AppResultError -> {
                crashlytics.recordException(RuntimeException("Failed to get staff from firestone", result.ex))
                AppResult.error(errorStringRes = R.string.error_sign_in)
            }
            is AppResultLoading -> throw IllegalStateException()
        }
    }

    companion object {
        const val STAFF_PATH = "staff"
        const val KEY_EMAIL = "email"

        /**
         * Together these name the keys/app document that onFetchKeys reads and maps into AppKeys.
         */
        private const val DB_KEYS_PATH = "keys"
        private const val DB_APP_PATH = "app"
    }
}
