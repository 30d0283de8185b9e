/*
 * Shows one subscription offer as a selectable card with its period, price and billing text, plus
 * an optional yearly saving. setDetails fills the card from a Subscription and makes the widget
 * visible. setYearSavePct adds the saving figures. A tap on the card passes that subscription to
 * the listener registered with onSubscribe. The selected and activated states are forwarded to the
 * inner card.
 */
package io.prirolor.dynamic.ui.subscription

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.core.view.isVisible

import io.prirolor.dynamic.R
import io.prirolor.dynamic.billing.Subscription
import io.prirolor.dynamic.billing.SubscriptionPeriod
import io.prirolor.dynamic.databinding.WidgetProBinding

class ProWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val inflater by lazy { LayoutInflater.from(context) }
    private val binding = WidgetProBinding.inflate(inflater, this, true)
    private lateinit var type: SubscriptionPeriod
    private var saveInPct = 0

    @SuppressLint("SetTextI18n")
    fun setDetails(subscription: Subscription) {
        isVisible = true
        type = subscription.period
        // Each period produces a title, a price suffix and a billing line. For a period word P,
        // MONTH and YEAR give "(1 P)" and "/ P", while LIFETIME gives "(P)" and an empty suffix.
        val (periodItem, pricePeriod, billPeriod) = when (subscription.period) {
            SubscriptionPeriod.MONTH -> {
                val period = context.getString(R.string.pro_item_month)
                Triple("(1 $period)", "/ $period", context.getString(R.string.pro_item_billed_monthly))
            }
            SubscriptionPeriod.YEAR -> {
                val period = context.getString(R.string.pro_item_year)
                Triple("(1 $period)", "/ $period", context.getString(R.string.pro_item_billed_yearly))
            }
            SubscriptionPeriod.LIFETIME -> {
                val period = context.getString(R.string.pro_item_lifetime)
                Triple("($period)", "", context.getString(R.string.pro_item_billed_once))
            }
        }
        // The listener is read when the card is tapped, so one registered after setDetails still
        // receives the tap.
        binding.card.setOnClickListener { subscribeListener?.invoke(subscription) }
        binding.proItemTitlePeriod.text = periodItem
        binding.proItemPrice.text = subscription.price
        binding.proItemPricePeriod.text = pricePeriod
        binding.proItemBillPeriod.text = billPeriod
        // Only a yearly offer sets the per-month equivalent text. setYearSavePct makes that text
        // visible.
        if (subscription.period == SubscriptionPeriod.YEAR) {
            val price = subscription.priceBenefit
            val month = context.getString(R.string.pro_item_month)
            binding.proItemSavePrice.text = "($price / $month)"
        }
    }

    private var subscribeListener: ((Subscription) -> Unit)? = null

    fun onSubscribe(listener: (Subscription) -> Unit) {
        subscribeListener = listener
    }

    /**
     * The selected state goes to the card and its tick control.
     */
    override fun setSelected(isSelected: Boolean) {
        binding.card.isSelected = isSelected
        binding.proItemTick.isChecked = isSelected
    }

    fun setYearSavePct(pct: Int) {
        saveInPct = pct
        // The percentage fills the save string resource's format argument.
        binding.proItemSave.text = context.getString(R.string.pro_item_save, pct)
        binding.proItemSave.isVisible = true
        binding.proItemSavePrice.isVisible = true
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        binding.card.isActivated = activated
    }
}
