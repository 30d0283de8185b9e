/*
 * Holds the offered subscriptions, picks which one is selected and works out the yearly saving.
 * setSubscriptions stores the list, posts the saving percentage to yearSave and posts a default
 * selection. selectSubscription changes the selection later, using the stored list. Both outputs
 * use postValue, so observers get them asynchronously on the main thread.
 */
package io.prirolor.dynamic.ui.subscription

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import dagger.hilt.android.lifecycle.HiltViewModel
import io.prirolor.dynamic.billing.Subscription
import io.prirolor.dynamic.billing.SubscriptionPeriod

import javax.inject.Inject

import kotlin.math.roundToInt

@HiltViewModel
class SubscriptionViewModel @Inject constructor() : ViewModel() {

    private val subscriptions = MutableLiveData<List<Subscription>>()

    private val _selectedSubscription = MutableLiveData<Subscription>()
    val selectedSubscription: LiveData<Subscription> = _selectedSubscription

    private val _yearSave = MutableLiveData<Int>()
    val yearSave: LiveData<Int> = _yearSave


    /**
     * The default selection is the last active YEAR or LIFETIME entry, or else the first MONTH
     * entry. For example, [MONTH, inactive YEAR, active LIFETIME] selects LIFETIME, and [active
     * YEAR, MONTH] selects YEAR.
     */
    fun setSubscriptions(list: List<Subscription>) {
        this.subscriptions.value = list

        onComputeBenefit(list)

        var matchedSubscription: Subscription? = null
        list.forEach { subscription ->
            when (subscription.period) {
                SubscriptionPeriod.MONTH -> {
                    if (matchedSubscription != null) return@forEach
                }
                SubscriptionPeriod.YEAR -> {
                    if (subscription.isActive.not()) return@forEach
                }
                SubscriptionPeriod.LIFETIME -> {
                    if (subscription.isActive.not()) return@forEach
                }
            }
            matchedSubscription = subscription
        }
        // When nothing qualifies, no selection is posted and the previous value stays.
        matchedSubscription?.let { _selectedSubscription.postValue(it) }
    }

    /**
     * Uses the last MONTH and YEAR prices in the list. If either is missing or not positive,
     * nothing is posted.
     */
    private fun onComputeBenefit(list: List<Subscription>) {
        var yearPrice = 0.0
        var monthPrice = 0.0
        list.forEach { subscription ->
            when (subscription.period) {
                SubscriptionPeriod.MONTH -> {
                    monthPrice = subscription.priceAmount
                }
                SubscriptionPeriod.YEAR -> {
                    yearPrice = subscription.priceAmount
                }
                SubscriptionPeriod.LIFETIME -> {
                    subscription.priceAmount
                }
            }
        }
        if (yearPrice <= 0 || monthPrice <= 0) return
        // Yearly price as a percentage of twelve monthly payments. With month 10 and year 90 this
        // gives 75, so the saving is 25. With month 5 and year 90 it gives 150, so the saving is
        // -50.
        val pctOfYear = yearPrice * (100f / (monthPrice * 12).toFloat())
        _yearSave.postValue(100 - pctOfYear.roundToInt())
    }

    fun selectSubscription(subscription: Subscription) {
        // An active LIFETIME entry in the stored list replaces the requested subscription. If the
        // list was never set, the request is used as is.
        val matchedSubscription = subscriptions.value?.let { subscriptions ->
            var lifetimeSubscription: Subscription? = null
            subscriptions.forEach { sub ->
                if (sub.period == SubscriptionPeriod.LIFETIME && sub.isActive) {
                    lifetimeSubscription = sub
                }
            }
            lifetimeSubscription ?: subscription
        } ?: subscription
        // The comparison is by period only, and value reflects only posts already dispatched.
        // Choosing another subscription with the current period posts nothing.
        val selectedPeriod = _selectedSubscription.value?.period
        if (selectedPeriod != matchedSubscription.period) {
            _selectedSubscription.postValue(matchedSubscription)
        }
    }
}
