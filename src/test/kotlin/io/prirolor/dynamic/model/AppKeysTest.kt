/*
 * Checks that AppKeys reads the billing key, dynamic key and certificate from a three-entry map,
 * and that construction fails at once on a missing or wrongly typed entry.
 */
package io.prirolor.dynamic.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AppKeysTest {
    private val keys = mapOf("billing" to "b-key", "dynamicKey" to 42L, "dynamicCert" to "cert")

    @Test
    fun allThreeEntriesMakeValidKeys() {
        val appKeys = AppKeys(keys)
        assertTrue(appKeys.isValid)
        assertEquals("b-key", appKeys.billingKey)
        assertEquals(42L, appKeys.dynamicKey)
        assertEquals("cert", appKeys.dynamicCert)
    }

    @Test
    fun aMissingOrMistypedEntryFailsConstruction() {
        assertThrows(NullPointerException::class.java) { AppKeys(keys - "dynamicCert") }
        // dynamicKey must be a Long; the string "42" is not converted.
        assertThrows(ClassCastException::class.java) { AppKeys(keys + ("dynamicKey" to "42")) }
    }
}
