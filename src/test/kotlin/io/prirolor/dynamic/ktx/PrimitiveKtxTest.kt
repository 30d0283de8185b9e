/*
 * Checks that amount reads a price's whole number despite currency signs, commas and decimals.
 */
package io.prirolor.dynamic.ktx

import org.junit.Assert.assertEquals
import org.junit.Test

class PrimitiveKtxTest {

    @Test
    fun aPriceGivesItsWholeAmount() {
        assertEquals(250, "Rs 250 /-".amount)
        assertEquals(1250, "₹1,250.00".amount)
    }
}
