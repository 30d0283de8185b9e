/*
 * Persists remote keys, the user email, a purchase receipt, an unlimited-access expiry and
 * one-time UI flags in SharedPreferences, and derives pro status from them. Pro status is true
 * while an unlimited window is open, or when a stored purchase JSON and signature pass
 * Security.verifyPurchase with the stored billing key. The result of that check is cached in
 * memory in isVerified; savePurchase and clearPurchase call verify to refresh it, so purchase data
 * should change only through them.
 */
package io.prirolor.dynamic.model

import android.content.SharedPreferences
import com.android.billingclient.api.Purchase
import io.prirolor.dynamic.billing.Security
import java.util.concurrent.TimeUnit

class AppSettings(private val storage: SharedPreferences) {
    /**
     * Starts false for each instance, so the first isPro call with a stored purchase runs the
     * signature check.
     */
    private var isVerified: Boolean = false

    val billingKey: String? get() = storage.getString(REMOTE_KEY_BILLING, null)
    val dynamicApiKey: String? get() = storage.getString(REMOTE_KEY_DYNAMIC_API, null)
    val dynamicCert: String? get() = storage.getString(REMOTE_KEY_DYNAMIC_CERT, null)
    /**
     * True only when all three remote keys are stored; saveLicence alone never writes the billing
     * key.
     */
    val hasKeys: Boolean get() = (billingKey != null && dynamicApiKey != null && dynamicCert != null)

    val userEmail get() = storage.getString(KEY_USER_EMAIL, null)
    /**
     * A missing expiry defaults to 0, so this stays false until applyUnlimited runs.
     */
    val isUnlimited: Boolean get() = (storage.getLong(KEY_UNLIMITED_EXPIRATION, 0L) > System.currentTimeMillis())
    val isPro: Boolean get() = isProUser()
    val isFree: Boolean get() = !isPro
    val showOnboarding: Boolean get() = storage.getBoolean(ONBOARDING_KEY, true)
    val showCropDialog: Boolean get() = storage.getBoolean(CROP_DIALOG, true)

    fun saveKeys(keys: AppKeys) {
        storage.edit().let {
            it.putString(REMOTE_KEY_BILLING, keys.billingKey)
            // The Long key is written as decimal text, which dynamicApiKey later returns as a
            // String.
            it.putString(REMOTE_KEY_DYNAMIC_API, keys.dynamicKey.toString())
            it.putString(REMOTE_KEY_DYNAMIC_CERT, keys.dynamicCert)
        }.apply()
    }

    fun saveLicence(key: String, cert: String) {
        storage.edit().let {
            it.putString(REMOTE_KEY_DYNAMIC_API, key)
            it.putString(REMOTE_KEY_DYNAMIC_CERT, cert)
        }.apply()
    }

    fun clearKeys() {
        storage.edit().let {
            // Putting null removes the entry, so the getters fall back to their null default.
            it.putString(REMOTE_KEY_BILLING, null)
            it.putString(REMOTE_KEY_DYNAMIC_API, null)
            it.putString(REMOTE_KEY_DYNAMIC_CERT, null)
        }.apply()
    }

    fun saveUser(email: String) {
        storage.edit().let {
            it.putString(KEY_USER_EMAIL, email)
        }.apply()
    }

    fun clearUser() {
        storage.edit().let {
            it.putString(KEY_USER_EMAIL, null)
        }.apply()
    }

    fun applyUnlimited() {
        storage.edit().let {
            // Each call restarts the window from the current time: applied at time T, isUnlimited
            // stays true until T + 432,000,000 ms, with no extension of any earlier expiry.
            it.putLong(KEY_UNLIMITED_EXPIRATION, System.currentTimeMillis() + UNLIMITED_DURATION)
        }.apply()
    }

    fun savePurchase(purchase: Purchase) {
        storage.edit().let {
            it.putString(ORIGINAL_KEY, purchase.originalJson)
            it.putString(SIGNATURE_KEY, purchase.signature)
        }.apply()
        // apply updates the in-memory preferences at once, so verify reads the new values before
        // the disk write finishes.
        verify()
    }

    fun clearPurchase() {
        storage.edit().let {
            it.putString(ORIGINAL_KEY, null)
            it.putString(SIGNATURE_KEY, null)
        }.apply()
        verify()
    }

    fun onOnBoardingShown() {
        storage.edit().let {
            it.putBoolean(ONBOARDING_KEY, false)
        }.apply()
    }

    fun onCropDialogDismiss() {
        storage.edit().let {
            it.putBoolean(CROP_DIALOG, false)
        }.apply()
    }

    fun verify() {
        val original = storage.getString(ORIGINAL_KEY, null)
        val signature = storage.getString(SIGNATURE_KEY, null)
        // If either value is missing, the purchase is marked unverified without calling Security.
        isVerified = if (original != null && signature != null) {
            Security.verifyPurchase(billingKey, original, signature)
        } else {
            false
        }
    }

    private fun isProUser(): Boolean {
        // An open unlimited window wins before any purchase lookup.
        if (isUnlimited) {
            return true
        }

        storage.getString(ORIGINAL_KEY, null)?.let { original ->
            storage.getString(SIGNATURE_KEY, null)?.let { signature ->
                if (isVerified) {
                    // A cached success skips the signature check for as long as both stored values
                    // remain.
                    return true
                }
                // After a cached failure the check repeats on every call, and its result replaces
                // the cache.
                isVerified = Security.verifyPurchase(billingKey, original, signature)
                return isVerified
            } ?: return false
        } ?: return false
    }

    companion object {
        private const val REMOTE_KEY_BILLING = "key:remove_billing"
        private const val REMOTE_KEY_DYNAMIC_API = "key:remove_dynamic_api"
        private const val REMOTE_KEY_DYNAMIC_CERT = "key:remove_dynamic_cert"

        private const val KEY_USER_EMAIL = "settings:user"
        private const val KEY_UNLIMITED_EXPIRATION = "settings:unlimited_expiration"
        /**
         * Five days in milliseconds, which is 432,000,000.
         */
        private val UNLIMITED_DURATION = TimeUnit.DAYS.toMillis(5)

        // Billing
        private const val ORIGINAL_KEY = "very_secret_order_original"
        private const val SIGNATURE_KEY = "very_secret_order_signature"

        private const val ONBOARDING_KEY = "settings:onboarding"
        private const val CROP_DIALOG = "settings:crop_dialog"
    }
}
