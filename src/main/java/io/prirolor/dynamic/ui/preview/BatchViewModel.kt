/*
 * Turns the shared batch parameters held by PerfectlyClear into observable lists for four editing
 * panels: tools, beautify, looks and finishing. Each panel joins the batch parameters with its own
 * group and selected parameter through MediatorLiveData sources. The panel's list is rebuilt with
 * selection flags, and its strength is read back from the batch parameters. Strength and preset
 * changes go straight to PerfectlyClear, not into the local LiveData. The panel lists refresh only
 * when a new batchParam value arrives.
 */
package io.prirolor.dynamic.ui.preview

import android.net.Uri
import android.util.Log
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.prirolor.dynamic.core.ioDispatcher
import io.prirolor.dynamic.model.AppSettings
import io.prirolor.dynamic.pfc.PerfectlyClear
import io.prirolor.dynamic.pfc.model.BatchParam
import io.prirolor.dynamic.pfc.model.BeautifyItem
import io.prirolor.dynamic.pfc.model.LooksItem
import io.prirolor.dynamic.pfc.params.BeautifyPreset
import io.prirolor.dynamic.pfc.params.LooksPreset
import io.prirolor.dynamic.pfc.params.Param
import io.prirolor.dynamic.pfc.params.ParamGroup
import io.prirolor.dynamic.pfc.params.ParamItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * Hilt supplies the repository, the PerfectlyClear engine and the settings. The mediator sources
 * only fire while the UI observes the public LiveData.
 */
@HiltViewModel
class BatchViewModel @Inject constructor(
        private val repository: PreviewRepository,
        private val perfectlyClear: PerfectlyClear,
        private val appSettings: AppSettings
) : ViewModel() {
    private val beautifyPresetsInternal = repository.beautifyPresets
    private val looksPresetsInternal = repository.looksPresets
    /**
     * This is the single source shared by every panel: any new value re-runs the tools, beautify,
     * looks and finishing builders at once.
     */
    private val batchParam = perfectlyClear.selectedParam

    private val toolsGroup = MutableLiveData(ParamGroup.AI)
    val toolsGroups: LiveData<List<ParamGroup>> = MutableLiveData(repository.toolsGroups)
    private val _toolsParams = MediatorLiveData<List<ParamItem>>()
    val toolsParams: LiveData<List<ParamItem>> = _toolsParams
    private val toolsParam = MutableLiveData<Param>()
    private val _toolsParamStrength = MediatorLiveData<Int>()
    val toolsParamStrength: LiveData<Int> = _toolsParamStrength

    private val beautifyGroup = MutableLiveData(ParamGroup.Eye)
    val beautifyGroups: LiveData<List<ParamGroup>> = MutableLiveData(repository.beautifyGroups)
    private val _beautifyPresets = MediatorLiveData<List<BeautifyItem>>()
    val beautifyPresets: LiveData<List<BeautifyItem>> = _beautifyPresets
    private val _beautifyParams = MediatorLiveData<List<ParamItem>>()
    val beautifyParams: LiveData<List<ParamItem>> = _beautifyParams
    private val beautifyParam = MediatorLiveData<Param>()
    private val _beautifyStrength = MediatorLiveData<Int>()
    val beautifyStrength: LiveData<Int> = _beautifyStrength

    private val looksGroup = MutableLiveData(ParamGroup.BnWFilm)
    val looksGroups: LiveData<List<ParamGroup>> = MutableLiveData(repository.looksGroups)
    private val _looksPresets = MediatorLiveData<List<LooksItem>>()
    val looksPresets: LiveData<List<LooksItem>> = _looksPresets
    private val _looksParams = MediatorLiveData<List<ParamItem>>()
    val looksParams: LiveData<List<ParamItem>> = _looksParams
    private val looksParam = MutableLiveData<Param>()
    private val _looksStrength = MediatorLiveData<Int>()
    val looksStrength: LiveData<Int> = _looksStrength

    private val _finishingParams = MediatorLiveData<List<ParamItem>>()
    val finishingParams: LiveData<List<ParamItem>> = _finishingParams
    private val finishingParam = MediatorLiveData<Param>()
    private val _finishingStrength = MediatorLiveData<Int>()
    val finishingStrength: LiveData<Int> = _finishingStrength

    /**
     * This block must stay below the property declarations above, because Kotlin runs initializers
     * in order and the setup calls read those fields.
     */
    init {
        setupTools()
        setupBeautify()
        setupLooks()
        setupFinishing()
    }

    /**
     * Null when no image is selected or the selected image has no media.
     */
    val selectedUri: Uri?
        get() = perfectlyClear.selectedImage.value?.media?.uri

    // Snapshot of the params taken by onAdjustPreset and restored by onAdjustCancel
    private val stockParams = MutableLiveData(BatchParam())

    /** Tools Group */

    private fun setupTools() {
        // Any of the three inputs changing rebuilds the list, and each handler reads the other two
        // inputs' current values.
        _toolsParams.addSource(batchParam) { param -> createToolsParams(param, toolsGroup.value, toolsParam.value) }
        _toolsParams.addSource(toolsGroup) { group -> createToolsParams(batchParam.value, group, toolsParam.value) }
        _toolsParams.addSource(toolsParam) { param -> createToolsParams(batchParam.value, toolsGroup.value, param) }
    }

    fun setToolsGroup(group: ParamGroup) {
        Log.d("BatchViewModel", "setToolsGroup: $group")
        // MutableLiveData notifies on every assignment, so skipping equal values avoids a needless
        // rebuild of the parameter list.
        if (toolsGroup.value != group) {
            toolsGroup.value = group
        }
    }

    fun selectToolsParam(param: ParamItem) {
        toolsParam.value = param.param
    }

    fun setToolsParamStrength(strength: Int) {
        // With nothing selected yet, the strength change is dropped.
        val param = toolsParam.value ?: return
        perfectlyClear.setParamStrength(param, strength)
    }

    /**
     * This runs in two passes when the selection does not belong to the group. It first resets
     * toolsParam to the group's first entry, and that change re-enters through the toolsParam
     * source to emit the list. For example, switching from AI to a group whose params exclude the
     * current selection first picks that group's first param, then publishes the list. first()
     * throws if the repository has no params for the group.
     */
    private fun createToolsParams(batchParam: BatchParam?, group: ParamGroup?, selected: Param?) {
        group ?: return
        val groups = repository.params.filter { it.group == group }
        if (selected != null && selected.group == group) {
            // This reads toolsParam.value, which equals selected here in both call paths. A
            // missing batchParam or value shows as 0.
            _toolsParamStrength.value = batchParam?.getValue(toolsParam.value) ?: 0
            _toolsParams.value = groups.map { param -> ParamItem(param, selected == param) }
            return
        }
        toolsParam.value = groups.first()
    }

    /** Beautify Group */

    private fun setupBeautify() {
        _beautifyPresets.addSource(batchParam) { param -> createBeautifyPresets(beautifyPresetsInternal.value, param) }
        _beautifyPresets.addSource(beautifyPresetsInternal) { presets -> createBeautifyPresets(presets, batchParam.value) }
        _beautifyParams.addSource(beautifyGroup) { group -> createBeautifyParams(batchParam.value, group, beautifyParam.value) }
        _beautifyParams.addSource(batchParam) { param -> createBeautifyParams(param, beautifyGroup.value, beautifyParam.value) }
        _beautifyParams.addSource(beautifyParam) { param -> createBeautifyParams(batchParam.value, beautifyGroup.value, param) }
    }

    fun setBeautifyGroup(group: ParamGroup) {
        Log.d("BatchViewModel", "setBeautifyGroup: $group")
        if (beautifyGroup.value != group) {
            beautifyGroup.value = group
        }
    }

    /**
     * The preset change goes to PerfectlyClear, and the preset list's selection flag updates once
     * batchParam emits again.
     */
    fun setBeautifyPreset(item: BeautifyPreset, view: View) {
        perfectlyClear.setBeautifyPreset(item)
    }

    fun selectBeautifyParam(param: Param) {
        beautifyParam.value = param
    }

    fun setBeautifyParamStrength(strength: Int) {
        val param = beautifyParam.value ?: return
        perfectlyClear.setParamStrength(param, strength)
    }

    /**
     * This builds on the IO dispatcher and publishes with postValue, so the list arrives on the
     * main thread later, not during this call.
     */
    private fun createBeautifyPresets(presets: List<BeautifyItem>?, param: BatchParam?): Job = viewModelScope.launch(ioDispatcher) {
        if (presets.isNullOrEmpty()) {
            _beautifyPresets.postValue(emptyList())
            return@launch
        }
        // Presets with no batch parameters yet leave the previous list in place instead of
        // emitting one without a selection.
        param ?: return@launch
        val beautifyPreset = param.getBeautifyPreset()
        _beautifyPresets.postValue(presets.map { preset -> preset.copy(isSelected = preset.preset == beautifyPreset) })
    }

    /**
     * Same two-pass reset as createToolsParams: an out-of-group selection is replaced by the
     * group's first param, which triggers the beautifyParam source.
     */
    private fun createBeautifyParams(batchParam: BatchParam?, group: ParamGroup?, selected: Param?) {
        group ?: return
        val groups = repository.params.filter { it.group == group }
        if (selected != null && selected.group == group) {
            _beautifyStrength.value = batchParam?.getValue(beautifyParam.value) ?: 0
            _beautifyParams.value = groups.map { param -> ParamItem(param, selected == param) }
            return
        }
        beautifyParam.value = groups.first()
    }

    /** Looks Group */

    private fun setupLooks() {
        _looksPresets.addSource(batchParam) { param -> createLooksPresets(looksPresetsInternal.value, looksGroup.value, param) }
        _looksPresets.addSource(looksGroup) { group -> createLooksPresets(looksPresetsInternal.value, group, batchParam.value) }
        _looksPresets.addSource(looksPresetsInternal) { presets -> createLooksPresets(presets, looksGroup.value, batchParam.value) }
        _looksParams.addSource(batchParam) { param -> createLooksParams(param, looksParam.value) }
        _looksParams.addSource(looksParam) { param -> createLooksParams(batchParam.value, param) }
    }

    fun setLooksGroup(group: ParamGroup) {
        Log.d("BatchViewModel", "setLooksGroup: $group")
        if (looksGroup.value != group) {
            looksGroup.value = group
        }
    }

    fun setLooksPreset(preset: LooksPreset) {
        perfectlyClear.setLooksPreset(preset)
    }

    fun selectLooksParam(param: Param) {
        looksParam.value = param
    }

    fun setLooksParamStrength(strength: Int) {
        val param = looksParam.value ?: return
        perfectlyClear.setParamStrength(param, strength)
    }

    /**
     * This runs like createBeautifyPresets on the IO dispatcher, except that a null group also
     * leaves the list unchanged.
     */
    private fun createLooksPresets(presets: List<LooksItem>?, group: ParamGroup?, param: BatchParam?): Job = viewModelScope.launch(ioDispatcher) {
        if (presets.isNullOrEmpty()) {
            _looksPresets.postValue(emptyList())
            return@launch
        }
        group ?: return@launch
        // LooksPreset.None is kept in every group so the user can always clear the look.
        val groups = presets.filter { preset -> preset.preset.group == group || preset.preset == LooksPreset.None }
        // Each item is rebuilt with the preset, its preview, whether it matches the preset in
        // batchParam, and whether its group is free.
        val selected = groups.map { preset -> LooksItem(preset.preset, preset.preview, preset.preset == param?.getLooksPreset(), preset.preset.group.isFree) }
        _looksPresets.postValue(selected)
    }

    /**
     * Looks parameters are not split by group. A null selection is set to the first repository
     * entry, and the looksParam source then calls back here to emit.
     */
    private fun createLooksParams(batchParam: BatchParam?, selected: Param?) {
        val groups = repository.looksParams
        if (selected == null) {
            looksParam.value = groups.first()
            return
        }
        _looksStrength.value = batchParam?.getValue(looksParam.value) ?: 0
        _looksParams.value = groups.map { param -> ParamItem(param, selected == param) }
    }

    /** Finishing Group */

    private fun setupFinishing() {
        _finishingParams.addSource(batchParam) { param -> createFinishingParams(param, finishingParam.value) }
        _finishingParams.addSource(finishingParam) { param -> createFinishingParams(batchParam.value, param) }
    }

    fun selectFinishingParam(param: ParamItem) {
        finishingParam.value = param.param
    }

    fun setFinishingParamStrength(strength: Int) {
        val param = finishingParam.value ?: return
        perfectlyClear.setParamStrength(param, strength)
    }

    /**
     * This snapshots a copy of the current batch parameters for onAdjustCancel. It throws
     * IllegalArgumentException if PerfectlyClear has no parameters yet.
     */
    fun onAdjustPreset() {
        stockParams.value = batchParam.value?.copy()
                ?: throw IllegalArgumentException("Required value was null.")
    }

    /**
     * This pushes the snapshot back into PerfectlyClear. Without a prior onAdjustPreset, it
     * restores a default BatchParam().
     */
    fun onAdjustCancel() {
        perfectlyClear.setBatchParams(stockParams.value
                ?: throw IllegalArgumentException("Required value was null."))
    }

    /**
     * This follows the looks pattern: a fixed repository list, and a first-entry default that
     * re-enters through the finishingParam source.
     */
    private fun createFinishingParams(batchParam: BatchParam?, selected: Param?) {
        val groups = repository.finishingParams
        if (selected == null) {
            finishingParam.value = groups.first()
            return
        }
        _finishingStrength.value = batchParam?.getValue(finishingParam.value) ?: 0
        _finishingParams.value = groups.map { param -> ParamItem(param, selected == param) }
    }
}
