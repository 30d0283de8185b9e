/*
 * Ties each product id to a period and its Play Billing product type, subscription or one-time.
 */
package io.prirolor.dynamic.billing

import com.android.billingclient.api.BillingClient

enum class SubscriptionPeriod(val id: String, val type: String) {
    MONTH("pfc_month", BillingClient.ProductType.SUBS),
    YEAR("pfc_year", BillingClient.ProductType.SUBS),
    LIFETIME("pfc_lifetime", BillingClient.ProductType.INAPP)
}
