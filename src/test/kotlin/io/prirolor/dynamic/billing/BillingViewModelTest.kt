package io.prirolor.dynamic.billing

import android.util.Base64
import com.android.billingclient.api.Purchase
import io.prirolor.dynamic.host.PlayBillingService
import io.prirolor.dynamic.model.AppKeys
import io.prirolor.dynamic.model.AppSettings
import io.prirolor.dynamic.hostApp
import io.prirolor.dynamic.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class BillingViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val store = PlayBillingService.install()

    /** A purchase of [product] as Play would send it, signed with this test's own key. */
    private fun purchase(product: String, signature: String? = null): Purchase {
        val json = """{"orderId":"GPA.1","packageName":"io.prirolor.dynamic","productId":"$product",""" +
            """"purchaseTime":1,"purchaseState":0,"purchaseToken":"token-$product","acknowledged":false}"""
        val signed = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(json.toByteArray()) }.sign()
        return Purchase(json, signature ?: Base64.encodeToString(signed, Base64.NO_WRAP))
    }

    /** A fresh app state holding this test's billing key; billing runs until the products are published. */
    private fun run(name: String, before: (AppSettings) -> Unit = {}): Pair<BillingViewModel, AppSettings> {
        val settings = AppSettings(app.getSharedPreferences(name, 0))
        settings.saveKeys(AppKeys(mapOf("billing" to Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP),
            "dynamicKey" to 1L, "dynamicCert" to "cert")))
        before(settings)
        val billing = BillingViewModel(app, settings)
        billing.start()
        settle { billing.subscriptions.value.orEmpty().isNotEmpty() && billing.isLoading.value == false }
        return billing to settings
    }

    @Test
    fun processPurchasesSavesOnlyVerifiedPurchasesAndClearsOnNone() {
        hostApp()
        // Paid (test only): verified with the test's key, acknowledged, saved; the year offer carries the token.
        store.purchases += purchase("pfc_year")
        val (paid, paidSettings) = run("paid")
        assertTrue(paid.isPro)
        assertTrue(paidSettings.isPro)
        assertEquals(listOf(false, true, false), paid.subscriptions.value!!.map { it.isActive })

        // A purchase whose signature does not verify is skipped.
        store.purchases.clear()
        store.purchases += purchase("pfc_lifetime", signature = Base64.encodeToString(ByteArray(256), Base64.NO_WRAP))
        val (forged, forgedSettings) = run("forged")
        assertFalse(forged.isPro)
        assertFalse(forgedSettings.isPro)
        assertTrue(forged.errorMessage.value!!.startsWith("Purchases validate failed product:pfc_lifetime"))

        // No purchases clears what was saved before.
        store.purchases.clear()
        val (none, noneSettings) = run("none") { it.savePurchase(purchase("pfc_month")) ; assertTrue(it.isPro) }
        assertFalse(none.isPro)
        assertFalse(noneSettings.isPro)
    }
}
