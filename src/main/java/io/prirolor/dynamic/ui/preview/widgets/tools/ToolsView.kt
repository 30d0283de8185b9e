/*
 * Shows the photo tuning tools: a tab row of parameter groups, a list of parameters, a strength
 * slider and an upgrade prompt. Callers fill it with setGroups, setActiveGroups, setParams and
 * setParamStrength, and gate the slider with setPro. User actions flow back through callbacks
 * registered with onGroupSelected, onStrengthChanged, onSelectChange and onProPrompt. Each
 * callback is kept in a single nullable field, so registering again replaces the earlier one, and
 * an event with nothing registered is dropped.
 */
package io.prirolor.dynamic.ui.preview.widgets.tools

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import io.prirolor.dynamic.R
import io.prirolor.dynamic.databinding.ItemTabBinding
import io.prirolor.dynamic.databinding.WidgetTuneToolsBinding
import io.prirolor.dynamic.ktx.createScroller
import io.prirolor.dynamic.ktx.activateTabs
import io.prirolor.dynamic.ktx.onTabSelected
import io.prirolor.dynamic.ktx.onValueChanged
import io.prirolor.dynamic.ktx.smoothScrollTo
import io.prirolor.dynamic.pfc.params.ParamGroup
import io.prirolor.dynamic.pfc.params.ParamItem
import io.prirolor.dynamic.pfc.params.ParamsRepository
import io.prirolor.dynamic.ui.preview.widgets.ParamsAdapter

class ToolsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val inflater by lazy { LayoutInflater.from(context) }
    /**
     * Inflated into this view and attached to it, so the layout's children become this
     * FrameLayout's children.
     */
    private val binding = WidgetTuneToolsBinding.inflate(inflater, this, true)
    private val adapter = ParamsAdapter(context)

    init {
        setupView()
        setupEditorPreview()
    }

    private fun setupView() {
        binding.toolsParams.also {
            it.adapter = adapter
            // With no item animator, list updates are not animated.
            it.itemAnimator = null
        }
        // Each tab carries its ParamGroup as its tag, set in setGroups; a tab without a group tag
        // does not reach the listener.
        binding.toolsGroups.onTabSelected { tab ->
            (tab.tag as ParamGroup?)?.let { groupSelectListener?.invoke(it) }
        }
        binding.paramStrength.onValueChanged { strength ->
            strengthListener?.invoke(strength.toInt())
        }
        // A Material Slider change listener fires on every value change, including ones made
        // through setParamStrength, so the number label always matches the slider.
        binding.paramStrength.addOnChangeListener { _, value, _ ->
            binding.paramStrengthValue.text = value.toInt().toString()
        }
        binding.proContainer.setOnClickListener {
            proListener?.invoke()
        }
    }

    // Sample content shown only in the layout editor
    private fun setupEditorPreview() {
        // isInEditMode is true only inside the layout editor, so at runtime this returns straight
        // away.
        if (isInEditMode.not()) return
        val tuneParams = ParamsRepository.params
            .filter { param -> param.group == ParamGroup.Color }
            .map { param -> ParamItem(param, isSelected = false) }
        this.setParams(tuneParams)
        this.setGroups(ParamsRepository.toolsGroup)
    }

    fun setGroups(list: List<ParamGroup>) {
        // Existing tabs are cleared first, so each call replaces the whole tab row rather than
        // adding to it.
        binding.toolsGroups.removeAllTabs()
        list.forEach { group ->
            val tab = ItemTabBinding.inflate(inflater)
            tab.tabTitle.setText(group.nameRes)
            // The tab's pro badge is always hidden here.
            tab.proLabel.isVisible = false
            binding.toolsGroups.addTab(
                binding.toolsGroups.newTab().apply {
                    tag = group
                    customView = tab.root
                }
            )
        }
    }

    fun setActiveGroups(list: List<ParamGroup>) {
        binding.toolsGroups.activateTabs(list)
    }

    fun setPro(isPro: Boolean) {
        // Without pro, the slider is disabled and shows the lock thumb and lock radius, while the
        // pro label and the tappable pro container are shown instead.
        val thumbDrawable = if (isPro) R.drawable.ic_thumb else R.drawable.ic_thumb_lock
        val thumbRadius = if (isPro) R.dimen.thumb_radius else R.dimen.thumb_radius_lock
        binding.paramStrength.also {
            it.isEnabled = isPro
            it.setCustomThumbDrawable(thumbDrawable)
            it.setThumbRadiusResource(thumbRadius)
        }
        binding.proLabel.isVisible = isPro.not()
        binding.proContainer.isVisible = isPro.not()
    }

    fun setParams(list: List<ParamItem>) {
        // The commit callback runs once the new list is in the adapter, so the index refers to the
        // list being shown.
        adapter.submitList(list) {
            // If no item is selected, indexOfFirst gives -1 and that value is passed on unchanged.
            val index = list.indexOfFirst { it.isSelected }
            // post defers the scroll until after the pending layout pass, once the new items have
            // been laid out.
            binding.toolsParams.post {
                binding.toolsParams.smoothScrollTo(index, smoothScroller)
            }
        }
    }

    fun setParamStrength(strength: Int) {
        binding.paramStrength.value = strength.toFloat()
    }

    private var groupSelectListener: ((ParamGroup) -> Unit)? = null

    fun onGroupSelected(listener: (ParamGroup) -> Unit) {
        groupSelectListener = listener
    }

    private var strengthListener: ((Int) -> Unit)? = null

    fun onStrengthChanged(listener: (Int) -> Unit) {
        strengthListener = listener
    }

    fun onSelectChange(listener: (ParamItem) -> Unit) {
        adapter.setSelectedListener(listener)
    }

    /**
     * A custom getter, so each access builds a new scroller from createScroller.
     */
    private val smoothScroller: RecyclerView.SmoothScroller get() = createScroller()

    private var proListener: (() -> Unit)? = null

    fun onProPrompt(listener: () -> Unit) {
        proListener = listener
    }
}
