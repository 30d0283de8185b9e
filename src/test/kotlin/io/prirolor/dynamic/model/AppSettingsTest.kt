/*
 * Exercises AppSettings over a real SharedPreferences file under Robolectric: saved keys read back
 * and are removed together, and the unlimited flag, which also makes isPro true, lapses once its
 * stored expiry time is in the past.
 */
package io.prirolor.dynamic.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", 0)
    private val settings = AppSettings(prefs)

    @Test
    fun savedKeysAreReadBackAndClearedTogether() {
        settings.saveKeys(AppKeys(mapOf("billing" to "b-key", "dynamicKey" to 42L, "dynamicCert" to "cert")))
        assertTrue(settings.hasKeys)
        // The Long dynamicKey 42 comes back as the String "42".
        assertEquals("42", settings.dynamicApiKey)

        settings.clearKeys()
        assertFalse(settings.hasKeys)
        assertNull(settings.billingKey)
        assertNull(settings.dynamicCert)
    }

    @Test
    fun unlimitedHoldsUntilItsExpiry() {
        assertFalse(settings.isUnlimited)
        assertFalse(settings.isPro)

        settings.applyUnlimited()
        assertTrue(settings.isUnlimited)
        assertTrue(settings.isPro)

        // Writing the expiry one millisecond in the past ends unlimited without waiting.
        prefs.edit().putLong("settings:unlimited_expiration", System.currentTimeMillis() - 1).apply()
        assertFalse(settings.isUnlimited)
        assertFalse(settings.isPro)
    }
}
