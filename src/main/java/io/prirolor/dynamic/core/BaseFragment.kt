/*
 * A fragment base that creates a subclass ViewBinding, pads the root for system bars, and runs
 * overridable hooks in a fixed order once the view exists: navigation, views, observers, PRO mode
 * and result listeners. The binding lives from onCreateView to onDestroyView, and isFragmentAlive
 * reports whether it is still held. PRO state comes from an activity-scoped BillingViewModel, and
 * error messages go to an activity-scoped MainViewModel for display. It also logs a screen-open
 * event and measures time since the last resume.
 */
package io.prirolor.dynamic.core

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.viewbinding.ViewBinding
import io.prirolor.dynamic.analytics.logScreenOpen
import io.prirolor.dynamic.billing.BillingViewModel
import io.prirolor.dynamic.ui.main.MainViewModel
import io.prirolor.shared.models.AppResultError
import kotlinx.coroutines.launch
import java.util.Locale

/**
 *
 * Why
 * - создание биндингов и обработка его жизненого цикла
 * - переопределяемая реализация по настройке: View, подписка Observers
 * - настройка инсетов
 * - уведомления о режиме покупки (Free/PRO през Billing class)
 *
 */
abstract class BaseFragment<VB : ViewBinding>: Fragment() {

    private var bindingHolder: VB? = null
    protected var savedInstanceState: Bundle? = null

    /**
     * Throws IllegalStateException outside the onCreateView to onDestroyView window, so async
     * callbacks should check isFragmentAlive first.
     */
    protected val binding: VB get() = checkNotNull(bindingHolder)

    protected val navController: NavController get() = findNavController()
    private val mainViewModel: MainViewModel by activityViewModels()
    protected val billingViewModel: BillingViewModel by activityViewModels()

    val isFragmentAlive: Boolean
        get() = isAdded && !isRemoving && bindingHolder != null

    val isPro: Boolean
        get() = billingViewModel.isPro

    protected open val skipInsets: Boolean = false
    val isFree: Boolean get() = !isPro

    init {
        // Logs a screen-open event each time the fragment reaches CREATED
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                logScreenOpen()
            }
        }
    }

    private var lastFeedBack = 0L

    //region Lifecycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Kept so subclass hooks can read restored state; it is null on a first creation.
        this.savedInstanceState = savedInstanceState
        bindingHolder = createBinding(inflater, container)
        // Must follow the binding assignment, because the listener is attached to binding.root.
        setupInsets()
        return binding.root
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupNavigation()
        setupViews()
        setupObservers()
        setupProObserver()
        setupResultListeners()
    }

    protected open fun setupInsets() {
        if (skipInsets) return
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val innerPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the top and bottom system-bar insets are applied, and horizontal padding is
            // forced to 0.
            binding.root.setPadding(0, innerPadding.top, 0, innerPadding.bottom)
            // Returning CONSUMED stops these insets from reaching child views.
            WindowInsetsCompat.CONSUMED
        }
    }

    override fun onResume() {
        // Reset on every resume, so screenTime covers only the current visible stretch.
        screenStart = SystemClock.uptimeMillis()
        super.onResume()
    }

    override fun onDestroyView() {
        bindingHolder = null
        super.onDestroyView()
    }

    private fun setupProObserver() {
        // Bound to viewLifecycleOwner, so setupProMode receives the current value after each view
        // creation and stops when the view is destroyed.
        billingViewModel.isProLive.observe(viewLifecycleOwner) { isPro ->
            setupProMode(isPro)
        }
    }
    //endregion

    //region Hooks and error messages
    open fun setupNavigation() {

    }

    open fun setupViews() {

    }

    open fun setupObservers() {

    }

    open fun setupResultListeners() {

    }

    open fun setupProMode(isPro: Boolean) {
    }

    protected fun showResultError(result: AppResultError<*>) {
        // A text message takes priority over a resource id, and if both are null nothing is shown.
        when {
            result.msg != null -> {
                showErrorMessage(result.msg)
            }
            result.msgResId != null -> {
                showErrorMessage(result.msgResId)
            }
        }
    }

    private fun showErrorMessage(msg: String?) {
        msg?.let { mainViewModel.showErrorMessage(msg) }
    }

    protected fun showErrorMessage(@StringRes msgRes: Int?) {
        msgRes?.let {
            // getString needs the fragment to be attached to a context.
            mainViewModel.showErrorMessage(getString(msgRes))
        }
    }
    //endregion

    //region Abstract methods
    abstract fun createBinding(inflater: LayoutInflater, container: ViewGroup?): VB
    //endregion
    private var screenStart = 0L

    protected val screenTime: String
        get() {
            // For example, a resume at 10000 ms and a read at 12400 ms give 2.4 s, formatted as
            // "2.4". Locale.ENGLISH keeps the decimal separator a dot.
            val screenTime = (SystemClock.uptimeMillis() - screenStart) / 1000.0
            return String.format(Locale.ENGLISH, "%.1f", screenTime)
        }

}
