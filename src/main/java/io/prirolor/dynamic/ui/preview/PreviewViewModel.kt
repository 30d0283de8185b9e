/*
 * Backs the batch preview screen by re-exposing the injected PerfectlyClear's LiveData and
 * forwarding user actions to it. setBatch starts the engine under viewModelScope, and most other
 * calls assume a batch exists. Save and share first record an export mode so observers can tell
 * them apart. Clearing the model empties the held list and clears the engine.
 */
package io.prirolor.dynamic.ui.preview

import android.net.Uri
import android.util.Log
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import io.prirolor.dynamic.core.ioDispatcher
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.pfc.PerfectlyClear
import io.prirolor.dynamic.pfc.model.ImageItem
import io.prirolor.dynamic.ui.export.model.ExportMode
import io.prirolor.dynamic.utils.SingleLiveEvent
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class PreviewViewModel @Inject constructor(
    private val perfectlyClear: PerfectlyClear
) : ViewModel() {

    private val itemsHolder = MutableLiveData<List<ItemMedia>>()

    val result = perfectlyClear.result
    val notifyIndex = perfectlyClear.notifyIndex
    val selectedImage = perfectlyClear.selectedImage
    val removeIndex = perfectlyClear.removeIndex
    val params = perfectlyClear.selectedParam
    /**
     * With no selected parameter set the result is false, so the auto button stays hidden until
     * one exists.
     */
    val showAutoBtn = params.map { it?.getActiveAuto() ?: false }
    val activeTunes = perfectlyClear.activeTunes
    val activeGroups = perfectlyClear.activeGroups

    // Publishes the image info only when the batch holds a single image
    private val _imageInfo = MediatorLiveData<ImageItem>().also {
        // A result of two or more images leaves the previous value in place rather than clearing
        // it.
        it.addSource(result) { imgs ->
            if (imgs.isNotEmpty() && imgs.size == 1) it.value = imgs.first()
        }
    }
    val imageInfo: LiveData<ImageItem> = _imageInfo

    private val _shareUri = SingleLiveEvent<Uri>()
    val shareUri: LiveData<Uri> = _shareUri

    private val _exportMode = MutableLiveData(ExportMode.NONE)
    val exportMode get() = _exportMode.value ?: ExportMode.NONE

    val images: List<ImageItem> get() = result.value ?: emptyList()

    fun setBatch(items: List<ItemMedia>, size: Size) {
        // An equal list returns early, so a new size alone does not rebuild the engine for the
        // same batch.
        if (itemsHolder.value == items) return
        itemsHolder.value = items
        perfectlyClear.create(items, size, viewModelScope)
    }

    fun onFocus(uri: Uri) {
        perfectlyClear.selectImage(uri)
    }

    fun onSave(list: List<ItemMedia>) {
        _exportMode.value = ExportMode.SAVE
        perfectlyClear.exportImages(list)
    }

    /**
     * The mode is set on the main thread before the IO work, so observers see SHARE even when no
     * Uri follows.
     */
    fun onShare(itemMedia: ItemMedia) = viewModelScope.launch {
        _exportMode.value = ExportMode.SHARE
        // A null Uri from shareImage ends the coroutine with nothing posted.
        val uri = withContext(ioDispatcher) { perfectlyClear.shareImage(itemMedia) } ?: return@launch
        _shareUri.postValue(uri)
    }


    fun onAuto() {
        perfectlyClear.onSceneAuto()
    }

    fun onSyncAll() {
        perfectlyClear.syncAll()
    }

    fun onSyncForward() {
        perfectlyClear.syncForward()
    }

    fun onDelete(item: ImageItem) {
        val uri = item.media.uri
        perfectlyClear.deleteImage(uri)
    }

    /**
     * Runs once when the owning scope is destroyed, after viewModelScope has been cancelled.
     */
    override fun onCleared() {
        Log.d(TAG, "onCleared: ")
        itemsHolder.value = emptyList()
        perfectlyClear.clear()
    }

    companion object {
        private const val TAG = "PreviewViewModel"
    }
}
