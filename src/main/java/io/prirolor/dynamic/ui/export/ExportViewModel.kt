/*
 * Drives the export screen by tracking which media URIs are selected, mirroring the processing
 * engine's result list into export rows, and deriving an ExportInfo summary for the UI. Call
 * submitItems first to seed allItems and the selection. After that, each result emitted by the
 * engine builds the row list once and refreshes the summary. Selection changes flip row flags in
 * place, publish each changed row index through notifyIndex and then recompute the summary. Save
 * and share hand the engine only the selected items.
 */
package io.prirolor.dynamic.ui.export

import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.prirolor.dynamic.model.AppSettings
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.pfc.PerfectlyClear
import io.prirolor.dynamic.pfc.model.ImageItem
import io.prirolor.dynamic.pfc.model.ImageStatus
import io.prirolor.dynamic.ui.export.model.ExportInfo
import io.prirolor.dynamic.ui.export.model.ExportItem
import io.prirolor.dynamic.ui.export.model.ExportMode
import io.prirolor.dynamic.ui.export.model.ExportMode.NONE
import io.prirolor.dynamic.ui.export.model.ExportMode.SAVE
import io.prirolor.dynamic.ui.export.model.ExportMode.SHARE
import io.prirolor.dynamic.ui.export.model.ExportStatus.EXPORTING
import io.prirolor.dynamic.ui.export.model.ExportStatus.LOADING
import io.prirolor.dynamic.ui.export.model.ExportStatus.PENDING
import io.prirolor.dynamic.ui.export.model.ExportStatus.SUCCEED
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import javax.inject.Inject

@HiltViewModel
class ExportViewModel @Inject constructor(
    private val perfectlyClear: PerfectlyClear,
    private val appSettings : AppSettings
) : ViewModel(), DefaultLifecycleObserver {

    /**
     * Holds every submitted URI at first; select and onToggleSelect change it, and the export,
     * share and summary paths read it.
     */
    private val selectedItems: MutableSet<Uri> = hashSetOf()
    private val itemsSizeMap: MutableMap<Uri, Long> = hashMapOf()
    private val _exportInfo = MutableLiveData<ExportInfo>()
    val exportInfo: LiveData<ExportInfo> = _exportInfo

    private var allItems = emptyArray<ItemMedia>()
    /**
     * Stays NONE until onExport or onShare runs, and only updateExportInfo reads it.
     */
    private var exportMode = MutableLiveData(ExportMode.NONE)
    private val _list = MediatorLiveData<List<ExportItem>>()
    val list: LiveData<List<ExportItem>> = _list
    /**
     * Carries the position of one changed row, coming either from the engine or from
     * updateExportList, so the view can redraw just that row.
     */
    private val _notifyIndex = MediatorLiveData<Int>()
    val notifyIndex: LiveData<Int> = _notifyIndex


    /**
     * Rows are built only while none exist yet, but the summary is recomputed on every engine
     * result so status and counts follow its progress.
     */
    init {
        _list.addSource(perfectlyClear.result) {
            initExportList(it)
            updateExportInfo()
        }
        _notifyIndex.addSource(perfectlyClear.notifyIndex) {
            _notifyIndex.value = it
        }
    }

    fun isFree(): Boolean{
        return appSettings.isFree
    }

    fun getShareUriList(): List<Uri> {
        return perfectlyClear.exportUriList
    }

    fun submitItems(items: Array<ItemMedia>) {
        // release clears the previous selection and resets the summary before every new item is
        // marked selected.
        release()
        allItems = items
        items.forEach {
            selectedItems.add(it.uri)
            itemsSizeMap[it.uri] = it.memorySize
        }
    }

    fun select(uri: Uri) {
        if (selectedItems.contains(uri)) {
            selectedItems.remove(uri)
        } else {
            selectedItems.add(uri)
        }
        updateExportList()
    }

    /**
     * Works as select-all when nothing is selected and clear-all otherwise; with 3 of 5 selected,
     * it clears all 5.
     */
    fun onToggleSelect() {
        if (selectedItems.isEmpty()) {
            selectedItems.addAll(allItems.map { it.uri })
        } else {
            selectedItems.clear()
        }
        updateExportList(smooth = true)
    }

    fun onExport() {
        exportMode.value = SAVE
        // Filtering allItems keeps the submitted order instead of the hash set's order.
        val filteredItems = allItems.filter { selectedItems.contains(it.uri) }
        perfectlyClear.exportImages(filteredItems)
    }

    fun onShare() {
        exportMode.value = SHARE
        val filteredItems = allItems.filter { selectedItems.contains(it.uri) }
        perfectlyClear.shareImages(filteredItems)
    }

    fun onExportCancel() {
        perfectlyClear.cancelExport()
    }

    fun onClearExport() {
        selectedItems.clear()
        perfectlyClear.clearExport()
        exportMode.value = NONE
        updateExportList(true)
    }


    private fun initExportList(imageItems: List<ImageItem>) {
        // Later emissions must not replace rows whose isSelected flags were edited in place; every
        // row starts selected, matching submitItems.
        if (!_list.value.isNullOrEmpty()) return
        val list = imageItems.map { ExportItem(true, false, it) }
        _list.value = list
    }

    /**
     * Runs as a coroutine so the smooth path can pause between rows. Rows are mutated in place, so
     * list observers get no new value, only notifyIndex.
     */
    private fun updateExportList(smooth: Boolean = false): Job = viewModelScope.launch {
        val list = _list.value ?: return@launch
        list.forEachIndexed { index, exportItem ->
            val isSelect = selectedItems.contains(exportItem.image.media.uri)
            if (exportItem.isSelected != isSelect) {
                exportItem.isSelected = isSelect
                _notifyIndex.value = index
                // staggers item updates so the selection change animates one by one
                if (smooth) delay(50)
            }
        }
        updateExportInfo()
    }

    private fun updateExportInfo() {
        val imageItems = perfectlyClear.result.value ?: return
        val count = selectedItems.size
        var succeedCount = 0
        var selectedSize = 0f
        imageItems.forEach { imageItem ->
            if (selectedItems.contains(imageItem.media.uri)) {
                // Sizes are converted to decimal megabytes, so 2,500,000 bytes adds 2.5.
                selectedSize += imageItem.media.memorySize / (1000f * 1000)
            }
            if (imageItem.status == ImageStatus.EXPORTED && selectedItems.contains(imageItem.media.uri)) {
                succeedCount++
            }
        }
        val loading = imageItems.any { it.status == ImageStatus.LOADING }
        val status = when {
            // Success is checked before the exporting flag, so a finished export reads as SUCCEED.
            // The count > 0 guard stops an empty selection from matching zero exported items.
            // succeedCount counts only EXPORTED items that are selected.
            count > 0 && succeedCount == count -> SUCCEED
            perfectlyClear.isExporting -> EXPORTING
            loading -> LOADING
            else -> PENDING
        }
        // Defaults to NONE if the LiveData holds no value.
        val mode = exportMode.value ?: NONE
        val exportInfo = ExportInfo(status, mode, count, succeedCount, selectedSize)
        // Posting only when the summary differs by equals avoids redundant UI updates when
        // repeated results change nothing.
        if (_exportInfo.value != exportInfo) _exportInfo.value = exportInfo
    }

    override fun onCleared() {
        release()
    }

    /**
     * Leaves the engine's export state and the row list untouched; onClearExport calls clearExport
     * for the engine separately.
     */
    private fun release() {
        selectedItems.clear()
        exportMode.value = NONE
        _exportInfo.value = ExportInfo(PENDING, NONE, 0, 0, 0f)
    }
}
