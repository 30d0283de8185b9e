/*
 * Shows the subscription screen with monthly, yearly and lifetime cards and starts a purchase for
 * the chosen one. Subscriptions from billingViewModel are passed into viewModel and written onto
 * the cards. Card taps send a selection to viewModel, and its selectedSubscription observer
 * redraws the highlight, the hint text and the subscribe button. The subscribe button reads that
 * selection and hands it to billingViewModel.startPayment. Loading and error updates from
 * billingViewModel toggle the loader and show a snackbar.
 */
package io.prirolor.dynamic.ui.subscription

import android.animation.LayoutTransition
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import dagger.hilt.android.AndroidEntryPoint
import io.prirolor.dynamic.R
import io.prirolor.dynamic.billing.Subscription
import io.prirolor.dynamic.billing.SubscriptionPeriod
import io.prirolor.dynamic.core.BaseFragment
import io.prirolor.dynamic.databinding.FragmentSubscriptionBinding
import io.prirolor.dynamic.ktx.fetchColor
import com.google.android.material.snackbar.Snackbar

@AndroidEntryPoint(BaseFragment::class)
class SubscriptionFragment : Hilt_SubscriptionFragment<FragmentSubscriptionBinding>() {
    /**
     * Scoped to this fragment by viewModels(), so the selection and year saving outlive
     * configuration changes but not the fragment itself.
     */
    private val viewModel: SubscriptionViewModel by viewModels()

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentSubscriptionBinding {
        // Passing false leaves attaching the inflated view to the fragment machinery.
        return FragmentSubscriptionBinding.inflate(inflater, container, false)
    }

    override fun setupViews() {
        setupClickEvents()
    }

    private fun setupClickEvents() = with(binding) {
        // All three cards report through the same selectSubscription callback; which subscription
        // each passes is up to the card.
        proMonth.onSubscribe(viewModel::selectSubscription)
        proYear.onSubscribe(viewModel::selectSubscription)
        proLifetime.onSubscribe(viewModel::selectSubscription)

        btnSubscribe.setOnClickListener {
            // Until a selection exists, a tap does nothing.
            val sub = viewModel.selectedSubscription.value ?: return@setOnClickListener
            billingViewModel.startPayment(requireActivity(), sub)
        }

        btnTerms.setOnClickListener {
            onOpenWeb(LINK_TERMS)
        }

        btnPolicy.setOnClickListener {
            onOpenWeb(LINK_POLICY)
        }

        root.post {
            val transition = LayoutTransition()
            // CHANGING makes the root animate children whose size changes, such as proItemHint
            // showing or hiding.
            transition.enableTransitionType(LayoutTransition.CHANGING)
            root.layoutTransition = transition
        }
    }

    override fun setupObservers() = with(binding) {
        billingViewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            loaderContainer.isVisible = isLoading
        }

        // Each emission replaces the list held by viewModel and rewrites the card details.
        billingViewModel.subscriptions.observe(viewLifecycleOwner) { subs ->
            Log.d("SubscriptionFragment", "setupObservers: subs: ${subs.size}")
            viewModel.setSubscriptions(subs)
            setSubsDetails(subs)
        }

        billingViewModel.errorMessage.observe(viewLifecycleOwner) { showErrorMessage(it) }

        /*Live Data Observers*/
        viewModel.selectedSubscription.observe(viewLifecycleOwner) { item ->
            onToggleSelectedCard(item)
        }

        viewModel.yearSave.observe(viewLifecycleOwner) { yearSave ->
            proYear.setYearSavePct(yearSave)
        }
    }

    private fun setSubsDetails(subs: List<Subscription>) = with(binding) {
        // A card whose period is absent from subs keeps whatever details it had.
        subs.forEach {
            when (it.period) {
                SubscriptionPeriod.MONTH -> proMonth.setDetails(it)
                SubscriptionPeriod.YEAR -> proYear.setDetails(it)
                SubscriptionPeriod.LIFETIME -> proLifetime.setDetails(it)
                else -> {}
            }
        }

        // The button is hidden while no subscriptions are known.
        binding.btnSubscribe.isVisible = subs.isNotEmpty()
    }

    private fun onToggleSelectedCard(selected: Subscription) = with(binding) {
        // All cards are cleared first, so at most one stays highlighted; a period outside the
        // three leaves none selected.
        proMonth.isSelected = false
        proYear.isSelected = false
        proLifetime.isSelected = false

        val hint: String? = when (selected.period) {
            SubscriptionPeriod.MONTH -> {
                proMonth.isSelected = true
                if (selected.hasTrial) {
                    getString(R.string.pro_hint_month,
                        selected.trialPeriod, selected.price
                    )
                } else null
            }
            SubscriptionPeriod.YEAR -> {
                proYear.isSelected = true
                if (selected.hasTrial) {
                    // If yearSave has not been computed yet, the yearly hint shows 0 as the
                    // saving.
                    getString(R.string.pro_hint_year,
                        selected.trialPeriod, selected.price,
                        selected.priceBenefit, viewModel.yearSave.value ?: 0
                    )
                } else null
            }
            SubscriptionPeriod.LIFETIME -> {
                proLifetime.isSelected = true
                // The lifetime hint is shown whether or not it has a trial.
                getString(R.string.pro_hint_lifetime)
            }
            else -> null
        }

        // A null hint, such as for a monthly or yearly plan without a trial, hides the hint view.
        proItemHint.text = hint
        proItemHint.isVisible = hint != null
        onUpdateStartButton(selected)
    }

    private fun onUpdateStartButton(selected: Subscription) = with(binding) {
        // Re-enabled first because an earlier active selection may have disabled it. The checks
        // run in order, so an active plan shows the current label even if it is lifetime or has a
        // trial.
        btnSubscribe.isEnabled = true

        if (selected.isActive) {
            btnSubscribe.setText(R.string.pro_btn_current)
            btnSubscribe.isEnabled = false
        } else if (selected.period == SubscriptionPeriod.LIFETIME) {
            btnSubscribe.setText(R.string.pro_btn_unlock)
        } else if (selected.hasTrial) {
            btnSubscribe.text = getString(R.string.pro_btn_trial, selected.trialPeriod)
        } else {
            btnSubscribe.setText(R.string.pro_btn_start)
        }
    }

    private fun showErrorMessage(msg: String?) = with(binding) {
        // Null or empty messages are ignored, so clearing the error shows nothing.
        if (msg.isNullOrEmpty()) return@with

        root.post {
            //Alert user about error
            Snackbar.make(root, msg, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(fetchColor(R.color.colorOnSurfaceInverse))
                .setBackgroundTint(fetchColor(R.color.colorSurfaceInverse))
                .setAction(io.prirolor.dynamic.R.string.ok) { }
                .show()
        }
    }

    private fun onOpenWeb(link: String) {
        // If no installed app can handle the view intent, the exception is swallowed and the tap
        // does nothing.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (ex: java.lang.Exception) {
            // No app available to open the link
        }
    }

    companion object {
        private const val LINK_TERMS = "https://company.example/terms-of-use/"
        private const val LINK_POLICY = "https://company.example/privacy-policy/"
    }
}
