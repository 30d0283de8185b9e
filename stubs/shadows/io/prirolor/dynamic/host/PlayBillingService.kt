// Stand-in for the Play Store side of Play Billing (the in-app billing service that the real billing-ktx 7.1.1
// client binds to; no Play Store runs under Robolectric). install() gives it to Robolectric's package manager
// and ShadowApplication for the client's bind intent. It answers unpaid: it holds no purchases, lists the
// three products (pfc_month, pfc_year with a free-trial offer, pfc_lifetime) with prices, and every launched
// purchase ends as the buyer closing the dialog without paying. Only test code can add a purchase.
package io.prirolor.dynamic.host

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import com.android.billingclient.api.Purchase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PlayBillingService private constructor() : Binder() {

    /** What the user owns; empty, as nobody has paid. */
    val purchases = mutableListOf<Purchase>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        data.readInt() // API version
        data.readString() // package name
        val answer: Any = when (code) {
            1, 10 -> 0 // isBillingSupported(ExtraParams): OK for every version and type
            11 -> ownedOf(data.readString()) // getPurchasesExtraParams(type, continuationToken, extras)
            901 -> detailsOf(data.readString(), data.readParcelable()) // getSkuDetailsExtraParams(type, skus, extras)
            8 -> response(1, "Billing dialog closed.") // getBuyIntentExtraParams: USER_CANCELED, nothing paid
            902 -> response(0, "") // acknowledgePurchaseExtraParams
            else -> return false
        }
        reply!!.writeNoException()
        if (answer is Int) reply.writeInt(answer) else { reply.writeInt(1); (answer as Bundle).writeToParcel(reply, 0) }
        return true
    }

    private fun Parcel.readParcelable(): Bundle? = if (readInt() != 0) Bundle.CREATOR.createFromParcel(this) else null

    private fun response(code: Int, message: String) = Bundle().apply {
        putInt("RESPONSE_CODE", code)
        putString("DEBUG_MESSAGE", message)
    }

    private fun ownedOf(type: String?) = response(0, "").apply {
        val owned = purchases.filter { p -> p.products.all { PRODUCTS[it]?.first == type } }
        putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(owned.map { it.products.first() }))
        putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(owned.map { it.originalJson }))
        putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(owned.map { it.signature }))
    }

    private fun detailsOf(type: String?, skus: Bundle?) = response(0, "").apply {
        val ids = skus?.getStringArrayList("ITEM_ID_LIST").orEmpty()
        putStringArrayList("DETAILS_LIST", ArrayList(ids.mapNotNull { id -> PRODUCTS[id]?.takeIf { it.first == type }?.second }))
    }

    companion object {
        private const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"

        /** Product id to (type, product details JSON as the Play Store sends it). */
        private val PRODUCTS = mapOf(
            "pfc_month" to ("subs" to """{"productId":"pfc_month","type":"subs","title":"Pro (month)","name":"Pro",
                "subscriptionOfferDetails":[{"basePlanId":"month","offerIdToken":"month-base","offerTags":[],
                "pricingPhases":[{"priceAmountMicros":4990000,"priceCurrencyCode":"USD","formattedPrice":"$4.99",
                "billingPeriod":"P1M","recurrenceMode":1}]}]}"""),
            "pfc_year" to ("subs" to """{"productId":"pfc_year","type":"subs","title":"Pro (year)","name":"Pro",
                "subscriptionOfferDetails":[{"basePlanId":"year","offerIdToken":"year-base","offerTags":[],
                "pricingPhases":[{"priceAmountMicros":39990000,"priceCurrencyCode":"USD","formattedPrice":"$39.99",
                "billingPeriod":"P1Y","recurrenceMode":1}]},
                {"basePlanId":"year","offerId":"trial","offerIdToken":"year-trial","offerTags":["trial"],
                "pricingPhases":[{"priceAmountMicros":0,"priceCurrencyCode":"USD","formattedPrice":"Free",
                "billingPeriod":"P1M","recurrenceMode":2,"billingCycleCount":1},
                {"priceAmountMicros":39990000,"priceCurrencyCode":"USD","formattedPrice":"$39.99",
                "billingPeriod":"P1Y","recurrenceMode":1}]}]}"""),
            "pfc_lifetime" to ("inapp" to """{"productId":"pfc_lifetime","type":"inapp","title":"Pro (lifetime)",
                "name":"Pro","oneTimePurchaseOfferDetails":{"priceAmountMicros":79990000,"priceCurrencyCode":"USD",
                "formattedPrice":"$79.99"}}"""),
        )

        /** Puts the Play Store's billing service on this Robolectric device and returns it. */
        fun install(): PlayBillingService {
            val app = RuntimeEnvironment.getApplication()
            val component = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
            val action = "com.android.vending.billing.InAppBillingService.BIND"
            shadowOf(app.packageManager).addServiceIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(action))
            val service = PlayBillingService()
            val bind = Intent(action).setPackage(component.packageName).setComponent(component)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service)
            return service
        }
    }
}
