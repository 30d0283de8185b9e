package io.prirolor.dynamic.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.queryPurchasesAsync
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import dagger.hilt.android.qualifiers.ApplicationContext
import io.prirolor.dynamic.core.ioDispatcher
import io.prirolor.dynamic.model.AppSettings
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BillingViewModel @Inject constructor(
  @ApplicationContext context: Context,
  private val appSettings: AppSettings,
) : ViewModel(),
  PurchasesUpdatedListener,
  BillingClientStateListener,
  DefaultLifecycleObserver {

  private val crashlytics by lazy { Firebase.crashlytics }
  private val analytics by lazy { Firebase.analytics }

  private val types by lazy { SubscriptionPeriod.values() }
  /**
   * The client is created lazily with this object as its purchases listener, so billing flow
   * results arrive in onPurchasesUpdated.
   */
  private val billingClient by lazy { createBillingClient(context) }

  /**
   * The owner is held weakly because this ViewModel can outlive it. onCleared removes the observer
   * if the owner is still reachable.
   */
  private var lifecycleOwner: WeakReference<LifecycleOwner>? = null

  /**
   * Current reconnect delay, doubled after each attempt up to RECONNECT_MAX_TIME.
   */
  private var reconnectTime = RECONNECT_START_TIME
  /**
   * These counters are only ever incremented, so each cap applies across every refresh for the
   * life of this ViewModel.
   */
  private var purchasesFetchRetry = 0
  private var subscriptionsFetchRetry = 0

  private val _subscriptions = MutableLiveData(emptyList<Subscription>())
  val subscriptions: LiveData<List<Subscription>> = _subscriptions

  private val _isLoading = MutableLiveData(false)
  val isLoading: LiveData<Boolean> = _isLoading

  private val _errorMessage = MutableLiveData<String>()
  val errorMessage: LiveData<String> = _errorMessage

  private val _isPro = MutableLiveData<Boolean>()
  val isProLive: LiveData<Boolean> = _isPro
  /**
   * A null value, before the init post has landed, reads as false.
   */
  val isPro get() = _isPro.value == true

  init {
    // The persisted state is seeded here so the pro flag is known before billing connects.
    // postValue works from any thread.
    _isPro.postValue(appSettings.isPro)
  }

  fun injectLifecycle(owner: LifecycleOwner) {
    lifecycleOwner = WeakReference(owner)
    owner.lifecycle.addObserver(this)
  }

  fun start() {
    startConnection()
  }

  fun refresh() {
    // When connected, purchases are re-queried directly. Otherwise, setup completion triggers the
    // same fetch.
    when (billingClient.isReady) {
      true -> fetchPurchases()
      false -> startConnection()
    }
  }

  override fun onBillingSetupFinished(result: BillingResult) {
    Log.d(TAG, "onBillingSetupFinished: result:${result.message()}")
    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
      fetchPurchases()
    } else {
      val error = SecurityException("Billing setup failed with ${result.message()}")
      crashlytics.recordException(error)
      showError(error.message.orEmpty())
      scheduleReconnect()
    }
  }

  /**
   * Subscriptions are queried before in-app purchases, and either failure retries the whole fetch.
   * This way processPurchases never sees a partial list, which matters because an empty list
   * clears the stored purchase.
   */
  private fun fetchPurchases() = viewModelScope.launch(ioDispatcher) {
    _isLoading.postValue(true)

    val paramsSubs = QueryPurchasesParams.newBuilder()
      .setProductType(BillingClient.ProductType.SUBS)
      .build()
    val resultSubs = billingClient.queryPurchasesAsync(paramsSubs)
    Log.d(TAG, "fetchPurchases: resultSubs: ${resultSubs.billingResult.message()}")

    if (resultSubs.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
      val error = SecurityException("Fetch Subs Purchases failed with ${resultSubs.billingResult.message()}")
      Log.e(TAG, "fetchPurchases Exception: ", error)
      crashlytics.recordException(error)
      showError(error.message.orEmpty())
      scheduleFetchPurchases()
      return@launch
    }

    val paramsInApps = QueryPurchasesParams.newBuilder()
      .setProductType(BillingClient.ProductType.INAPP)
      .build()
    val resultInApps = billingClient.queryPurchasesAsync(paramsInApps)
    Log.d(TAG, "fetchPurchases: resultInApps: ${resultInApps.billingResult.message()}")

    if (resultInApps.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
      val error = SecurityException("Fetch InApps Purchases failed with ${resultInApps.billingResult.message()}")
      Log.e(TAG, "fetchPurchases Exception: ", error)
      crashlytics.recordException(error)
      showError(error.message.orEmpty())
      scheduleFetchPurchases()
      return@launch
    }

    val purchases = resultSubs.purchasesList + resultInApps.purchasesList
    processPurchases(purchases)
  }

  /**
   * Any non-OK result, including a user cancel, only clears loading and leaves stored purchases
   * untouched.
   */
  override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
    Log.d(TAG, "onPurchasesUpdated: result:${result.message()}")
    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
      processPurchases(purchases)
    } else {
      crashlytics.recordException(SecurityException("Purchases updated failed with ${result.message()}"))
      _isLoading.postValue(false)
    }
  }

  /**
   * Only PURCHASED entries change stored state. Each one must have a billing key, pass
   * Security.verifyPurchase and be acknowledged before savePurchase runs. PENDING and UNSPECIFIED
   * entries are left as they are. A null or empty list clears the saved purchase.
   */
  private fun processPurchases(purchases: List<Purchase>?) = viewModelScope.launch(ioDispatcher) {
    Log.d(TAG, "processPurchases count:${purchases?.size ?: 0}")
    var purchaseId: String? = null
    var purchaseToken: String? = null

    if (purchases.isNullOrEmpty()) {
      appSettings.clearPurchase()
    } else {
      purchases.forEach { purchase ->
        val state = purchase.purchaseState
        val product = purchase.products.firstOrNull()
        Log.d(TAG, "processPurchases: state:${getPurchaseState(state)} purchase:$purchase")

        when (state) {
          Purchase.PurchaseState.PURCHASED -> {
            // If the key is missing, this purchase is skipped and not saved, and the remaining
            // purchases are still processed.
            val billingKey = appSettings.billingKey ?: run {
              showError("Get billing key from firebase is failed")
              return@forEach
            }

            val isValid = Security.verifyPurchase(billingKey, purchase)
            Log.d(TAG, "processPurchases: purchase:${product} isValid:${isValid} key:${appSettings.billingKey}")

            if (isValid.not()) {
              val errMsg = "Purchases validate failed product:$product state:${getPurchaseState(state)}"
              showError(errMsg)
              val error = SecurityException(errMsg)
              Log.e(TAG, "processPurchases Exception: ", error)
              crashlytics.recordException(error)
              return@forEach
            }

            val isAcknowledged = acknowledgePurchase(purchase)
            Log.d(TAG, "processPurchases: purchase:${purchase.products.firstOrNull()} isAcknowledged:${isAcknowledged}")

            if (isAcknowledged) {
              // After this loop the id is this purchase's last product. Across several
              // acknowledged purchases the last one wins, so only one id/token pair reaches
              // fetchProducts.
              purchase.products.forEach {
                purchaseId = it
                purchaseToken = purchase.purchaseToken
              }
              appSettings.savePurchase(purchase)
            } else {
              crashlytics.recordException(SecurityException("Purchases acknowledge failed product:${product} state:${getPurchaseState(state)}"))
            }
          }

          Purchase.PurchaseState.UNSPECIFIED_STATE -> {

          }

          Purchase.PurchaseState.PENDING -> {

          }
        }
      }
    }

    // This is recomputed from settings after all purchases are handled, so skipped or failed
    // purchases do not change it directly.
    _isPro.postValue(appSettings.isPro)
    fetchProducts(purchaseId, purchaseToken)
  }

  private suspend fun fetchProducts(purchaseId: String?, purchaseToken: String?) {
    _isLoading.postValue(true)
    var error: SecurityException? = null

    // This path returns with loading still raised. Once setup finishes, onBillingSetupFinished
    // restarts the full chain from fetchPurchases.
    if (billingClient.isReady.not()) {
      error = SecurityException("Failed fetch products while client is NOT ready")
      Log.e(TAG, "fetchProducts Exception: ", error)
      crashlytics.recordException(error)
      showError(error.message.orEmpty())
      startConnection()
      return
    }

    // Product ids come from SubscriptionPeriod values, and each query carries only one product
    // type.
    val productsSubs = types.filter { it.type == BillingClient.ProductType.SUBS }.map {
      QueryProductDetailsParams.Product.newBuilder().apply {
        setProductId(it.id)
        setProductType(it.type)
      }.build()
    }

    val paramsSubs = QueryProductDetailsParams.newBuilder().setProductList(productsSubs).build()

    val resultSubs = billingClient.queryProductDetails(paramsSubs)
    Log.d(TAG, "fetchProducts: result Subs:${resultSubs.billingResult.message()}")

    if (resultSubs.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
      _isLoading.postValue(false)
      scheduleFetchProducts(resultSubs.billingResult, BillingClient.ProductType.SUBS, purchaseId, purchaseToken)
      return
    }

    val productsInApp = types.filter { it.type == BillingClient.ProductType.INAPP }.map {
      QueryProductDetailsParams.Product.newBuilder().apply {
        setProductId(it.id)
        setProductType(it.type)
      }.build()
    }

    val paramsInApp = QueryProductDetailsParams.newBuilder().setProductList(productsInApp).build()

    val resultInApp = billingClient.queryProductDetails(paramsInApp)
    Log.d(TAG, "fetchProducts: result InApp:${resultInApp.billingResult.message()}")

    if (resultInApp.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
      _isLoading.postValue(false)
      scheduleFetchProducts(resultInApp.billingResult, BillingClient.ProductType.INAPP, purchaseId, purchaseToken)
      return
    }

    val detailsSubs = resultSubs.productDetailsList
    val detailsInApp = resultInApp.productDetailsList

    // Both product lists must be non-empty. Otherwise nothing is posted and the previously
    // published subscriptions stay visible.
    if (detailsSubs.isNullOrEmpty()) {
      error = SecurityException("Subscriptions products is empty")
      crashlytics.recordException(error)
      showError(error.message.orEmpty())
      Log.e(TAG, "fetchProducts Exception: ", error)
      _isLoading.postValue(false)
      return
    }

    if (detailsInApp.isNullOrEmpty()) {
      error = SecurityException("InApps products is empty")
      crashlytics.recordException(error)
      showError(error.message.orEmpty())
      Log.e(TAG, "fetchProducts Exception: ", error)
      _isLoading.postValue(false)
      return
    }

    val details = detailsSubs + detailsInApp
    val subscriptions = details
      .map {
        printProduct(it)
        // Only the product whose id equals purchaseId gets the token. For example, with purchaseId
        // "a" and products a, b, c, only a's Subscription carries purchaseToken and the others get
        // null.
        val token = if (it.productId == purchaseId) {
          purchaseToken
        } else {
          null
        }
        Subscription.fromProduct(it, token)
      }

    Log.d(TAG, "fetchProducts: products:${details.size} subscriptions:${subscriptions.size}")
    _subscriptions.postValue(subscriptions)
    _isLoading.postValue(false)
  }

  /**
   * There are at most two acknowledge calls: one after 200 ms, then a single retry after 2 s more.
   * An already acknowledged purchase returns true without any call. The PURCHASE analytics event
   * is logged only when the first attempt succeeds.
   */
  private suspend fun acknowledgePurchase(purchase: Purchase): Boolean {
    val id = purchase.products.firstOrNull()
    Log.d(TAG, "acknowledgedPurchase: $id isAcknowledged:${purchase.isAcknowledged}")

    if (purchase.isAcknowledged) return true

    val params = AcknowledgePurchaseParams.newBuilder()
      .setPurchaseToken(purchase.purchaseToken)
      .build()

    delay(200)
    val result = billingClient.acknowledgePurchase(params)

    val isSuccess = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
      analytics.logEvent(FirebaseAnalytics.Event.PURCHASE) {
        param(FirebaseAnalytics.Param.ITEM_NAME, "product:${id}")
      }
      Log.d(TAG, "acknowledgedPurchase: $id success")
      true
    } else {
      crashlytics.recordException(SecurityException("Purchase acknowledge failed with ${result.message()}"))

      delay(2000)
      val resultRetry = billingClient.acknowledgePurchase(params)

      val isSuccessRetry = resultRetry.responseCode == BillingClient.BillingResponseCode.OK
      if (isSuccessRetry.not()) {
        crashlytics.recordException(SecurityException("Purchase acknowledge RETRY failed with ${resultRetry.message()}"))
      }
      Log.d(TAG, "acknowledgePurchase: $id after delay isSuccess:$isSuccessRetry")
      isSuccessRetry
    }

    return isSuccess
  }

  fun startPayment(activity: Activity, subscription: Subscription) {
    Log.d(TAG, "startPayment: TRIAL: isTrial${subscription.hasTrial} Duration:${subscription.trialPeriod} token:${subscription.trialToken}")
    Log.d(TAG, "startPayment: OFFER: id:${subscription.id} isActive:${subscription.isActive} token:${subscription.offerToken}")

    val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
    productDetailsParamsBuilder.setProductDetails(subscription.details)
    // One-time (LIFETIME) products take no offer token. For the others, a trial offer is preferred
    // over the regular offer.
    if (subscription.period != SubscriptionPeriod.LIFETIME) {
      (subscription.trialToken ?: subscription.offerToken)?.let(productDetailsParamsBuilder::setOfferToken)
    }
    val productDetailsParams = productDetailsParamsBuilder.build()

    val params = BillingFlowParams.newBuilder()
    params.setProductDetailsParamsList(listOf(productDetailsParams))
    val active = _subscriptions.value?.firstOrNull { it.isActive }
    // An old token is set only when some loaded subscription is active, has a token and the target
    // is not LIFETIME. Buying a lifetime product leaves the current subscription in place.
    active?.purchaseToken?.let { token ->
      // Replace the currently active subscription with the selected one
      if (subscription.period != SubscriptionPeriod.LIFETIME) {
        val builder = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
        builder.setOldPurchaseToken(token)
        val subscriptionUpdateParams = builder.build()
        params.setSubscriptionUpdateParams(subscriptionUpdateParams)
      }
    }

    val result = billingClient.launchBillingFlow(activity, params.build())
    Log.d(TAG, "startPayment: result:${result.message()}")
    // Loading is raised only when the flow actually opened. It is cleared later through
    // onPurchasesUpdated, either on failure or at the end of fetchProducts.
    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
      _isLoading.postValue(true)
      analytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT) {
        param(FirebaseAnalytics.Param.ITEM_NAME, "product:${subscription.id}")
      }
      Log.d(TAG, "startPayment: success start loading")
    } else {
      crashlytics.recordException(SecurityException("Payment start failed with ${result.message()}"))
    }
  }

  /**
   * A disconnect always waits the fixed start delay, not the growing backoff used after a failed
   * setup.
   */
  override fun onBillingServiceDisconnected() {
    crashlytics.recordException(SecurityException("Billing disconnected"))
    viewModelScope.launch(ioDispatcher) {
      delay(RECONNECT_START_TIME)
      startConnection()
    }
  }

  /**
   * The delay doubles after each attempt: 1500, 3000, 6000 ms and so on, capped at
   * RECONNECT_MAX_TIME (900000 ms).
   */
  private fun scheduleReconnect() = viewModelScope.launch(ioDispatcher) {
    delay(reconnectTime)
    reconnectTime = minOf(reconnectTime * 2, RECONNECT_MAX_TIME)

    startConnection()
  }

  /**
   * This guard stops a second connection attempt while the client is already connected. Loading
   * stays raised until the setup callback chain finishes.
   */
  private fun startConnection() {
    if (billingClient.isReady) return
    _isLoading.postValue(true)
    billingClient.startConnection(this)
  }

  /**
   * The current message is not posted again, so observers are not retriggered by the same error.
   */
  private fun showError(msg: String) {
    if (_errorMessage.value != msg) {
      _errorMessage.postValue(msg)
    }
  }

  /**
   * A fetch is retried at most 4 times, so there are 5 attempts in all, each after
   * RECONNECT_START_TIME. After that, loading is cleared and an error is shown.
   */
  private suspend fun scheduleFetchPurchases() {
    if (purchasesFetchRetry >= 4) {
      val error = SecurityException("Fetch purchases is limited")
      Log.e(TAG, "scheduleFetchPurchases Exception: ", error)
      crashlytics.recordException(error)
      showError(error.message.orEmpty())
      _isLoading.postValue(false)
      return
    }

    purchasesFetchRetry++
    delay(RECONNECT_START_TIME)
    // This launches a new coroutine and returns right away, so retries do not nest.
    fetchPurchases()
  }

  private suspend fun scheduleFetchProducts(result: BillingResult,
                                            type: String,
                                            purchaseId: String?,
                                            purchaseToken: String?) {
    // One shared counter covers failures of both product types, so at most 3 retries are made in
    // total, not 3 per type.
    if (subscriptionsFetchRetry >= 3) {
      val message = "Fetch products retry is limited ($type ${result.message()})"
      crashlytics.recordException(SecurityException(message))
      showError(message)
      _isLoading.postValue(false)
      return
    }

    subscriptionsFetchRetry++
    delay(RECONNECT_START_TIME)
    // Retrying suspends inside the current call, and the cap bounds the nesting depth.
    fetchProducts(purchaseId, purchaseToken)
  }

  /**
   * The library requires enablePendingPurchases before build() will succeed.
   */
  private fun createBillingClient(context: Context): BillingClient =
    BillingClient.newBuilder(context)
      .setListener(
        this
      )
      .enablePendingPurchases()
      .build()

  /**
   * This produces text such as "code: OK msg: " followed by the debug message.
   */
  private fun BillingResult.message() = "code: ${getResultMsg(responseCode)} msg: $debugMessage"

  private fun getResultMsg(code: Int): String {
    return when (code) {
      BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
      BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
      BillingClient.BillingResponseCode.ERROR -> "ERROR"
      BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
      BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
      BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
      BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
      BillingClient.BillingResponseCode.NETWORK_ERROR -> "NETWORK_ERROR"
      BillingClient.BillingResponseCode.OK -> "OK"
      BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
      BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
      BillingClient.BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
      else -> "Unknown $code"
    }
  }


  private fun getPurchaseState(state: Int): String = when (state) {
    Purchase.PurchaseState.UNSPECIFIED_STATE -> "UNSPECIFIED_STATE"
    Purchase.PurchaseState.PURCHASED -> "PURCHASED"
    Purchase.PurchaseState.PENDING -> "PENDING"
    else -> "Unknown state:$state"
  }

  private fun printProduct(product: ProductDetails) {
    Log.v(TAG, "printProduct: #######################")
    Log.d(TAG, "printProduct: product: ${product.name} id:${product.productId} title:${product.title} type:${product.productType}")

    product.oneTimePurchaseOfferDetails?.let {
      Log.d(TAG, "printProduct: onetime: price:${it.formattedPrice} priceMicros:${it.priceAmountMicros} currency:${it.priceCurrencyCode}")
    }

    product.subscriptionOfferDetails?.forEach { offers ->
      val tags = offers.offerTags.joinToString("") { it }
      Log.d(TAG, "printProduct subs: base:${offers.basePlanId} offer:${offers.offerId} tags:${tags}")

      offers.pricingPhases.pricingPhaseList.forEach {
        Log.d(
          TAG,
          "printProduct subs: pricingPhase: price:${it.formattedPrice} priceMicros:${it.priceAmountMicros} currency:${it.priceCurrencyCode} cycleCount:${it.billingCycleCount} period:${it.billingPeriod} mode:${getModeMsg(it.recurrenceMode)}"
        )
      }
    }
  }

  private fun getModeMsg(mode: Int): String {
    return when (mode) {
      ProductDetails.RecurrenceMode.INFINITE_RECURRING -> "INFINITE_RECURRING"
      ProductDetails.RecurrenceMode.FINITE_RECURRING -> "FINITE_RECURRING"
      ProductDetails.RecurrenceMode.NON_RECURRING -> "NON_RECURRING"
      else -> "Unknown mode"
    }
  }

  private fun fetchPurchasesHistory() = viewModelScope.launch(ioDispatcher) {

    val params = QueryPurchaseHistoryParams.newBuilder()
      .setProductType(BillingClient.ProductType.SUBS)
      .build()

    val result = billingClient.queryPurchaseHistory(params)

    Log.d(TAG, "fetchPurchasesHistory: result:${result.billingResult.message()}")
    if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
      val records = result.purchaseHistoryRecordList
      if (records.isNullOrEmpty().not()) {
        records?.forEach {
          Log.d(TAG, "fetchPurchasesHistory: $it")
        }
      } else {
        if (records == null) {
          Log.d(TAG, "fetchPurchasesHistory: records is null")
        } else {
          Log.d(TAG, "fetchPurchasesHistory: records is empty")
        }
      }
    } else {
      crashlytics.recordException(SecurityException("Purchases fetch failed with ${result.billingResult.message()}"))

      scheduleFetchPurchases()
    }
  }

  override fun onCleared() {
    val lifecycle = lifecycleOwner?.get()?.lifecycle

    Log.d("AppBillingViewModel", "onCleared: lifecycle is null:${lifecycle == null}")
    lifecycle?.removeObserver(this)
    lifecycleOwner = null
    super.onCleared()
  }

  companion object {
    private const val TAG = "BillingViewModel"
    /**
     * Both values are in milliseconds.
     */
    private const val RECONNECT_START_TIME = 1500L
    private const val RECONNECT_MAX_TIME = 1000L * 60 * 15 // 15 MIN
  }
}
