/*
 * Implements the looks editing panel as a FrameLayout. It wires a preset list, a parameter list,
 * group tabs and a strength slider, and forwards user actions to listeners the host registers. The
 * host pushes state back in through the set methods. selectedParam is written by the params list
 * callback and by setParams, and read when the strength label is formatted, so the label's scale
 * follows whichever parameter was chosen last. An adjust container opens from a preset's adjust
 * action and closes from the cancel or apply button, and every visibility change is reported to
 * the host.
 */
package io.prirolor.dynamic.ui.preview.widgets.looks

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import io.prirolor.dynamic.databinding.ItemTabBinding
import io.prirolor.dynamic.databinding.WidgetTuneLooksBinding
import io.prirolor.dynamic.ktx.activateTabs
import io.prirolor.dynamic.ktx.createScroller
import io.prirolor.dynamic.ktx.notifyRefresh
import io.prirolor.dynamic.ktx.onTabSelected
import io.prirolor.dynamic.ktx.onValueChanged
import io.prirolor.dynamic.ktx.setIsPro
import io.prirolor.dynamic.ktx.smoothScrollTo
import io.prirolor.dynamic.pfc.model.LooksItem
import io.prirolor.dynamic.pfc.params.LooksPreset
import io.prirolor.dynamic.pfc.params.Param
import io.prirolor.dynamic.pfc.params.ParamGroup
import io.prirolor.dynamic.pfc.params.ParamItem
import io.prirolor.dynamic.pfc.params.ParamsRepository
import io.prirolor.dynamic.ui.preview.widgets.ParamsAdapter

class LooksView constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val inflater by lazy { LayoutInflater.from(context) }
    /**
     * The layout is inflated into this view during construction, which forces the lazy inflater on
     * first use.
     */
    private val binding = WidgetTuneLooksBinding.inflate(inflater, this, true)
    private val looksAdapter = LooksAdapter()
    private val paramsAdapter = ParamsAdapter(context)

    /**
     * Starts as LooksStrength until a list item is selected or setParams marks an item as
     * selected.
     */
    private var selectedParam: Param = Param.LooksStrength
    private var groupListener: ((ParamGroup) -> Unit)? = null
    private var adjustListener: (() -> Unit)? = null
    private var adjustVisibilityListener: ((Boolean) -> Unit)? = null
    private var adjustCancelListener: (() -> Unit)? = null
    private var paramListener: ((Param) -> Unit)? = null
    private var strengthListener: ((Int) -> Unit)? = null
    private var isPro = false

    init {
        setupView()
        setupEditorPreview()
    }

    private fun setupEditorPreview() {
        // Only in the layout editor preview, tabs are filled from the repository so the widget
        // renders with content.
        if (isInEditMode) {
            setGroups(ParamsRepository.looksGroup)
        }
    }

    private fun setupView() {
        // Tabs whose tag is not a ParamGroup are ignored.
        binding.looksGroups.onTabSelected { tab ->
            val group = tab.tag as ParamGroup? ?: return@onTabSelected
            groupListener?.invoke(group)
        }
        binding.paramStrength.onValueChanged { value ->
            strengthListener?.invoke(value.toInt())
        }
        // This listener only refreshes the label, using the current selectedParam. Forwarding the
        // value to the host is left to the onValueChanged hook above.
        binding.paramStrength.addOnChangeListener { _, value, _ ->
            setParamStrengthLabel(value.toInt())
        }
        setupRecyclerView()
        setupAdjustActions()
    }

    private fun setupRecyclerView() {
        binding.looksPresetRv.adapter = looksAdapter
        binding.looksPresetRv.itemAnimator = null
        binding.looksParamsRv.adapter = paramsAdapter
        binding.looksParamsRv.itemAnimator = null
        // The host's adjust listener runs before the preset name is set and the container is
        // shown.
        looksAdapter.onPresetAdjust { preset ->
            adjustListener?.invoke()
            binding.presetName.setText(preset.nameRes)
            binding.adjustContainer.isVisible = true
            adjustVisibilityListener?.invoke(binding.adjustContainer.isVisible)
        }
        paramsAdapter.setSelectedListener { item ->
            selectedParam = item.param
            paramListener?.invoke(item.param)
        }
    }

    private fun setupAdjustActions() {
        binding.btnCancel.setOnClickListener {
            adjustCancelListener?.invoke()
            binding.adjustContainer.isVisible = false
            adjustVisibilityListener?.invoke(binding.adjustContainer.isVisible)
        }
        // Apply closes the container without calling the cancel listener, so only cancel signals a
        // rollback to the host.
        binding.btnApply.setOnClickListener {
            binding.adjustContainer.isVisible = false
            adjustVisibilityListener?.invoke(binding.adjustContainer.isVisible)
        }
    }

    /**
     * For example, a slider value of 30 reads "60" for strength, and "-40" for contrast or
     * saturation. A value of 50 reads "0" for those two. Any other parameter shows an empty label.
     */
    private fun setParamStrengthLabel(strength: Int) {
        // Saturation and contrast are shown relative to their midpoint
        val value = when (selectedParam) {
            Param.LooksStrength -> (strength * 2).toString()
            Param.LooksContrast, Param.LooksSaturation -> (strength * 2 - 100).toString()
            else -> ""
        }
        binding.paramStrengthValue.setText(value)
    }

    fun setPresets(presets: List<LooksItem>) {
        looksAdapter.submitList(presets)
        // The loader stays visible while the preset list is empty.
        binding.loaderContainer.isVisible = presets.isEmpty()
    }

    fun setGroups(groups: List<ParamGroup>) {
        // Tabs are rebuilt from scratch. The pro badge shows only when the user is not pro and the
        // group is not free, using isPro as it stands at call time.
        binding.looksGroups.removeAllTabs()
        for (group in groups) {
            val tabBinding = ItemTabBinding.inflate(inflater)
            tabBinding.tabTitle.setText(group.nameRes)
            tabBinding.proLabel.isVisible = !isPro && !group.isFree
            val tab = binding.looksGroups.newTab().apply {
                tag = group
                customView = tabBinding.root
            }
            binding.looksGroups.addTab(tab)
        }
        binding.looksGroups.requestLayout()
    }

    fun setParams(params: List<ParamItem>) {
        // If several items are selected, the last one wins. If none is selected, selectedParam
        // keeps its previous value.
        for (item in params) {
            if (item.isSelected)
                selectedParam = item.param
        }
        // The scroll waits until the list diff is committed, then is posted so that layout runs
        // first. When no item is selected, the position passed is -1.
        paramsAdapter.submitList(params) {
            val position = params.indexOfFirst { it.isSelected }
            binding.looksParamsRv.post {
                binding.looksParamsRv.smoothScrollTo(position, getSmoothScroller())
            }
        }
    }

    fun setActiveGroups(list: List<ParamGroup>) {
        binding.looksGroups.activateTabs(list)
    }

    fun setIsPro(isPro: Boolean) {
        // isPro is stored so that later setGroups calls badge the tabs correctly.
        this.isPro = isPro
        looksAdapter.setIsPro(isPro)
        looksAdapter.notifyRefresh()
        binding.looksGroups.setIsPro(isPro)
    }

    fun onPresetSelected(listener: (LooksPreset) -> Unit) {
        looksAdapter.setSelectListener(listener)
    }

    fun onGroupSelected(listener: (ParamGroup) -> Unit) {
        this.groupListener = listener
    }

    fun onPresetAdjust(listener: () -> Unit) {
        this.adjustListener = listener
    }

    fun onAdjustVisibility(listener: (Boolean) -> Unit) {
        this.adjustVisibilityListener = listener
    }

    fun onParamSelected(listener: (Param) -> Unit) {
        this.paramListener = listener
    }

    fun onStrengthChange(listener: (Int) -> Unit) {
        this.strengthListener = listener
    }

    fun setParamStrength(strength: Int) {
        setParamStrengthLabel(strength)
        val float = strength.toFloat()
        // The slider is written only when its value differs. The label was already refreshed on
        // the line above.
        if (binding.paramStrength.value != float) {
            binding.paramStrength.value = float
        }
    }

    fun onPresetAdjustCancel(listener: () -> Unit) {
        this.adjustCancelListener = listener
    }

    fun onProPrompt(listener: () -> Unit) {
        looksAdapter.setProListener(listener)
    }

    private fun getSmoothScroller(): RecyclerView.SmoothScroller = this.createScroller()
}
