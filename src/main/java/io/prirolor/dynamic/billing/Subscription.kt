package io.prirolor.dynamic.billing

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import java.util.Locale

class Subscription(
  val period: SubscriptionPeriod,
  val details: ProductDetails,
  val purchaseToken: String?
) {
  val id: String = details.productId
  var price: String? = null
    private set
  var currency: String? = null
    private set
  var priceAmount: Double = 0.0
    private set
  val isActive: Boolean by lazy { purchaseToken != null }
  val priceBenefit: String by lazy { fetchPriceBenefit() }
  val trialPeriod: Int by lazy { fetchPeriod() }
  val hasTrial: Boolean by lazy { trialPeriod != 0 }
  private var priceFormatted: String? = null
  var offerToken: String? = null // this is for subscribe
    private set
  var trialToken: String? = null // this is for subscribe
    private set
  private var trialBillingPeriod: String? = null

  companion object {
    fun fromProduct(product: ProductDetails, purchaseToken: String?): Subscription {
      // The period is looked up by product id, so a product with no matching SubscriptionPeriod
      // throws IllegalStateException.
      val period: SubscriptionPeriod? = SubscriptionPeriod.values().firstOrNull {
        it.id == product.productId
      }
      checkNotNull(period) {
        "Subscription for product id: ${product.productId} not found"
      }

      return Subscription(period, product, purchaseToken)
    }
  }

  init {

    // in google play object there is for subs subscriptionOfferDetails field and for inapp oneTimePurchaseOfferDetails
    // we should check which one (-s) we need to proceed
    when (details.productType) {
      BillingClient.ProductType.SUBS -> initSubsDetails()
      BillingClient.ProductType.INAPP -> initInAppDetails()
    }
  }

  private fun initSubsDetails() {
    val offers = checkNotNull(details.subscriptionOfferDetails)

    // When several offers have a paid recurring phase, the last one processed wins.
    offers.forEach { offer ->
      // Loop through each pricing phase
      offer.pricingPhases.pricingPhaseList.forEach { billingPhase ->

        // select default offer (price without discounts)
        if (billingPhase.priceAmountMicros > 0L && billingPhase.recurrenceMode == 1) {
          offerToken = offer.offerToken
          // Micros to units, e.g. 4990000 -> 4.99.
          priceAmount = billingPhase.priceAmountMicros / 1000000.0
          // Set before formatPrice runs, so the currency symbol comes from the store's formatted
          // price.
          priceFormatted = billingPhase.formattedPrice
          currency = billingPhase.priceCurrencyCode
          price = formatPrice(priceAmount)

          // select trial offer
        } else if (billingPhase.priceAmountMicros == 0L && billingPhase.recurrenceMode == 2) { // show only free trial
          trialToken = offer.offerToken
          trialBillingPeriod = billingPhase.billingPeriod
          Log.d("Subscription", "initSubsDetails: trialBillingPeriod $trialBillingPeriod")
        }
      }
    }
  }

  private fun initInAppDetails() {
    val inApp = checkNotNull(details.oneTimePurchaseOfferDetails)

    priceAmount = inApp.priceAmountMicros / 1000000.0
    priceFormatted = inApp.formattedPrice
    currency = inApp.priceCurrencyCode
    price = formatPrice(priceAmount)
  }

  private fun fetchPeriod(): Int {
    return if (trialToken != null && trialBillingPeriod != null) {
      // Returns 30 whenever a free trial phase exists, whatever its billingPeriod says.
      30 // all trials are only 30 days for now ignore period from google
    } else {
      0
    }
  }

  private fun fetchPriceBenefit(): String {
    return when (period) {
      // The monthly price is shown as a yearly total (4.99 -> 59.88), and the yearly price as a
      // per-month amount (59.88 -> 4.99).
      SubscriptionPeriod.MONTH -> formatPrice(priceAmount * 12.0f)
      SubscriptionPeriod.YEAR -> formatPrice(priceAmount / 12.0f)
      SubscriptionPeriod.LIFETIME -> "0"
    }
  }

  private fun formatPrice(value: Double): String {
    // strip digits, separators and spaces from priceFormatted to keep only the currency part
    val price = String.format(Locale.ENGLISH, "%.2f", value)

    // Drops digits, '+', '.', ',' and whitespace, e.g. "$4.99" -> "$" and "4,99 €" -> "€". The
    // code lookup is used only without a formatted price.
    val currencySymbol = priceFormatted
      ?.replace("[\\d+.]|[\\d+,]|\\s".toRegex(), "")
      ?: CurrencyCode.getCurrencySymbol(currency)

    return "$currencySymbol $price"
  }

  override fun toString(): String {
    return "Subscription(period=$period, id='$id', price='$price', isActive=$isActive, hasTrial=$hasTrial" +
        " trial=$trialBillingPeriod)"
  }
}
