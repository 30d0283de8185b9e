/*
 * A FrameLayout panel for tuning beautify effects that holds a preset list, a row of
 * parameter-group tabs, a parameter list and a strength slider. The host pushes state in through
 * the set* methods and registers callbacks through the on* methods. User actions are passed
 * outward only through callbacks that were registered before the event, since every slot starts
 * out null. Choosing to adjust a preset opens an adjust panel, cancel or apply closes it, and each
 * open or close reports the panel's new visibility.
 */
package io.prirolor.dynamic.ui.preview.widgets.beautify

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.isVisible
import io.prirolor.dynamic.R
import io.prirolor.dynamic.databinding.ItemTabBinding
import io.prirolor.dynamic.databinding.WidgetTuneBeautifyBinding
import io.prirolor.dynamic.ktx.activateTabs
import io.prirolor.dynamic.ktx.createScroller
import io.prirolor.dynamic.ktx.notifyRefresh
import io.prirolor.dynamic.ktx.onTabSelected
import io.prirolor.dynamic.ktx.onValueChanged
import io.prirolor.dynamic.ktx.smoothScrollTo
import io.prirolor.dynamic.pfc.model.BeautifyItem
import io.prirolor.dynamic.pfc.params.BeautifyPreset
import io.prirolor.dynamic.pfc.params.Param
import io.prirolor.dynamic.pfc.params.ParamGroup
import io.prirolor.dynamic.pfc.params.ParamItem
import io.prirolor.dynamic.pfc.params.ParamsRepository
import io.prirolor.dynamic.ui.preview.widgets.ParamsAdapter

class BeautifyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) :
    FrameLayout(context, attrs) {

    private var groupListener: ((ParamGroup) -> Unit)? = null

    private val inflater by lazy { LayoutInflater.from(context) }
    /**
     * Inflates with attach set to true, so the layout becomes this view's child during
     * construction.
     */
    private val binding = WidgetTuneBeautifyBinding.inflate(inflater, this, true)

    private val beautifyAdapter = BeautifyAdapter()
    private val paramsAdapter = ParamsAdapter(context)

    /**
     * Runs after binding and both adapters exist, because Kotlin runs initializers in declaration
     * order. The listener fields declared further down are read only inside event lambdas, after
     * construction has finished.
     */
    init {
        setupView()
        setupEditorPreview()
    }

    private fun setupEditorPreview() {
        // debug editor display.
        if (isInEditMode) {
            // In the layout editor this fills the tabs with plain text from the repository groups.
            // These tabs carry no tag.
            ParamsRepository.beautifyGroup.forEach {
                val tab = binding.beautifyParamsGroups.newTab()
                tab.setText(it.nameRes)
                binding.beautifyParamsGroups.addTab(tab)
            }
            binding.beautifyParamsGroups.requestLayout()
        }
    }

    private fun setupView() {
        // params
        binding.beautifyParamsGroups.onTabSelected {
            // A tab without a ParamGroup tag, such as an editor preview tab, is ignored, so
            // groupListener is not called.
            val group = it.tag as ParamGroup? ?: return@onTabSelected
            groupListener?.invoke(group)
        }
        // strength
        binding.paramStrength.onValueChanged { value ->
            strengthListener?.invoke(value.toInt())
        }
        // Updates the label on every value change, including those set from code. The value is
        // truncated, so 37.6 shows "37".
        binding.paramStrength.addOnChangeListener { slider, value, fromUser ->
            binding.paramStrengthValue.text = value.toInt().toString()
        }
        // pro
        binding.proContainer.setOnClickListener {
            proListener?.invoke()
        }
        setupRecyclerView()
        setupAdjustActions()
    }

    private fun setupRecyclerView() {

        // Presets
        binding.beautifyPresetRv.adapter = beautifyAdapter
        // With no item animator, list updates take effect without animation.
        binding.beautifyPresetRv.itemAnimator = null

        // Params
        binding.beautifyParamsRv.adapter = paramsAdapter
        binding.beautifyParamsRv.itemAnimator = null

        // Opens the adjust panel with the adjusted preset's name as its header, and reports true
        // to the visibility callback.
        beautifyAdapter.onPresetAdjust {

            // 1. adjust
            adjustListener?.invoke()

            // 2. params header
            binding.presetName.setText(it.nameRes)
            binding.adjustContainer.isVisible = true
            adjustVisibilityListener?.invoke(binding.adjustContainer.isVisible)
        }
        paramsAdapter.setSelectedListener {
            paramListener?.invoke(it.param)
        }
        beautifyAdapter.onProPrompt {
            proListener?.invoke()
        }
    }

    /**
     * A new scroller is created each time this is read.
     */
    private val smoothScroller
        get() = createScroller()

    private var adjustListener: (() -> Unit)? = null
    private var adjustCancelListener: (() -> Unit)? = null
    private var adjustVisibilityListener: ((Boolean) -> Unit)? = null
    private var paramListener: ((Param) -> Unit)? = null

    private fun setupAdjustActions() {
        // Cancel calls adjustCancelListener before hiding the panel. Apply only hides it, so both
        // paths report false to the visibility callback.
        binding.btnCancel.setOnClickListener {
            adjustCancelListener?.invoke()
            binding.adjustContainer.isVisible = false
            adjustVisibilityListener?.invoke(binding.adjustContainer.isVisible)
        }
        binding.btnApply.setOnClickListener {
            binding.adjustContainer.isVisible = false
            adjustVisibilityListener?.invoke(binding.adjustContainer.isVisible)
        }
    }

    fun setPresets(list: List<BeautifyItem>) {
        beautifyAdapter.submitList(list)
        // An empty list shows the loader and a non-empty list hides it.
        binding.loaderContainer.isVisible = list.isEmpty()
    }

    fun setGroups(groups: List<ParamGroup>) {
        // Existing tabs are removed first, so repeated calls replace the tabs rather than add to
        // them. Inside the loop, binding is the tab's own binding and this.binding is the view's.
        binding.beautifyParamsGroups.removeAllTabs()
        groups.forEach {
            val binding = ItemTabBinding.inflate(inflater)
            binding.tabTitle.setText(it.nameRes)
            binding.proLabel.isVisible = false
            val tab = this.binding.beautifyParamsGroups.newTab()
            // The tag lets the tab-selected handler get the group back.
            tab.tag = it
            tab.setCustomView(binding.root)
            this.binding.beautifyParamsGroups.addTab(tab)
        }
    }

    /**
     * A false value locks the slider by disabling it and switching to the lock thumb and radius.
     * It also shows the pro label and container, whose tap goes to proListener.
     */
    fun setIsPro(isPro: Boolean) {
        beautifyAdapter.setIsPro(isPro)
        beautifyAdapter.notifyRefresh()

        val drawable = if (isPro) {
            R.drawable.ic_thumb
        } else {
            R.drawable.ic_thumb_lock
        }
        val radius =
            if (isPro) R.dimen.thumb_radius
            else R.dimen.thumb_radius_lock

        binding.paramStrength.isEnabled = isPro
        binding.paramStrength.setCustomThumbDrawable(drawable)
        binding.paramStrength.setThumbRadiusResource(radius)

        binding.proLabel.isVisible = !isPro
        binding.proContainer.isVisible = !isPro
    }


    fun setParams(params: List<ParamItem>) {
        // setup params.
        paramsAdapter.submitList(params) {
            // Runs once the adapter has committed the new list. If no item is selected,
            // indexOfFirst gives -1 and that value is passed on.
            val selectedIndex =
                params.indexOfFirst { it.isSelected }
            // Posting defers the scroll to a later pass of the UI thread.
            binding.beautifyParamsRv.post {
                binding.beautifyParamsRv.smoothScrollTo(
                    selectedIndex,
                    smoothScroller
                )
            }
        }
    }

    fun setActiveGroups(list: List<ParamGroup>) {
        binding.beautifyParamsGroups.activateTabs(list)
    }

    fun onPresetSelected(listener: (BeautifyPreset, View) -> Unit) {
        beautifyAdapter.onPresetSelected(listener)
    }

    fun onGroupSelected(listener: (ParamGroup) -> Unit) {
        this.groupListener = listener
    }

    fun onPresetAdjust(listener: () -> Unit) {
        adjustListener = listener
    }

    fun onAdjustVisibility(listener: (Boolean) -> Unit) {
        adjustVisibilityListener = listener
    }

    fun onParamSelected(listener: (Param) -> Unit) {
        paramListener = listener
    }

    private var strengthListener: ((Int) -> Unit)? = null
    private var proListener: (() -> Unit)? = null

    fun onStrengthChanged(listener: (Int) -> Unit) {
        strengthListener = listener
    }

    fun onProPrompt(listener: () -> Unit) {
        proListener = listener
    }

    fun setParamStrength(strength: Int) {
        val next = strength.toFloat()
        // The value is written only when it differs, so echoing back the slider's own value does
        // not reassign it.
        if (binding.paramStrength.value != next) {
            binding.paramStrength.value = next
        }
    }

    fun onPresetAdjustCancel(listener: () -> Unit) {
        this.adjustCancelListener = listener
    }

    /**
     * Returns the bounds of the preset item at adapter position 1, the second item, in the root
     * layout's coordinates. It returns null if there is no layout manager or that item has no
     * attached view.
     */
    fun getHintRect(): Rect? {
        val linearManager = binding.beautifyPresetRv.layoutManager
        val view = linearManager?.findViewByPosition(1) ?: return null

        // get view new coordinates.
        val rect = Rect()
        view.getDrawingRect(rect)
        Log.d("BeautifyView", "getHintView: getDrawingRect:$rect")
        // The drawing rect starts in the item's own coordinates, and this call converts it into
        // binding.root's coordinates.
        binding.root.offsetDescendantRectToMyCoords(view, rect)
        Log.d("BeautifyView", "getHintView: offset:$rect")
        return rect
    }
}
