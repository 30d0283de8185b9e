/*
 * Backs the home screen's media grid, folder list and multi-select state. Granting storage
 * permission starts the repository fetch. Each fetched list, filter change or selection change
 * then runs filterMedia, which rebuilds the visible list in the background from a copy of the
 * selection and posts it with the selection count. Folder flags follow the current filter.
 * Selection is kept only while batch mode is on, capped at FREE_MAX items for free users and
 * MAX_SELECTION for everyone.
 */
package io.prirolor.dynamic.ui.home

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.prirolor.dynamic.core.BaseViewModel
import io.prirolor.dynamic.core.ioDispatcher
import io.prirolor.dynamic.model.ItemFolder
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.model.MediaFilter
import io.prirolor.dynamic.model.MediaFilterType
import io.prirolor.dynamic.model.MediaType
import io.prirolor.dynamic.utils.SingleLiveEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import javax.inject.Inject

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val repository: HomeRepository
) : BaseViewModel(repository), DefaultLifecycleObserver {

    companion object {
        const val FOLDER_RECENT_SIZE = 512
        const val PRELOAD_SIZE = 56
        const val MAX_SELECTION = 512
        const val FREE_MAX = 5
    }

    /**
     * Changing it does not refilter by itself; the new value reaches the limited flags at the next
     * filterMedia run.
     */
    private var isPro: Boolean = false
    fun setIsPro(isPro: Boolean) {
        this.isPro = isPro
    }

    private val folderRecent by lazy { repository.folderRecent }
    private val storagePermissions = MutableLiveData<Unit>()

    private val defaultFilter = MediaFilter(MediaFilterType.ALL, folderRecent)
    private val mediaFilter = MutableLiveData(defaultFilter)
    /**
     * Each value set on storagePermissions makes switchMap ask the repository for a fresh media
     * LiveData, so nothing is fetched before onStoragePermissionGranted.
     */
    private val allMedia = storagePermissions.switchMap { repository.fetchMedia() }

    private val _media = MediatorLiveData<List<ItemMedia>>().apply {
        // Every newly fetched list is refiltered against the current filter and selection.
        addSource(allMedia) { filterMedia() }
    }
    val media: LiveData<List<ItemMedia>> = _media

    val selectedFolder: LiveData<String> = mediaFilter.map { it.folder }
    private val _folders = MediatorLiveData<List<ItemFolder>>().apply {
        // Only the first folder list is used, because the source is removed right after it; later
        // flag changes come from mediaFilter. Flags are set through apply, so the same folder
        // objects are mutated.
        addSource(repository.folders) { folders ->
            value = folders.map { it.apply { isSelected = it.name == selectedFolder.value } }
            removeSource(repository.folders)
        }

        addSource(mediaFilter) { filter ->
            value = value?.map { it.apply { isSelected = it.name == filter.folder } }.orEmpty()
        }
    }
    val folders: LiveData<List<ItemFolder>> = _folders

    private val _isBatchMode = MutableLiveData(false)
    val isBatchMode: LiveData<Boolean> = _isBatchMode

    private var startSelect = 0L
    /**
     * Keyed by media id, so a second tap on an item removes it instead of adding a duplicate.
     */
    private val selectedMedia = HashMap<Long, ItemMedia>()
    private val _selectionSize = MutableLiveData<Int>()
    val selectionSize: LiveData<Int> = _selectionSize

    private val _maxSelection = SingleLiveEvent<Unit>()
    val maxSelection: LiveData<Unit> = _maxSelection

    fun onSelectFolder(folder: ItemFolder) {
        val type = mediaFilter.value?.type ?: defaultFilter.type
        val filter = MediaFilter(type, folder.name)
        // An unchanged filter skips a redundant background refilter.
        if (mediaFilter.value == filter) return

        mediaFilter.value = filter
        filterMedia()
    }

    fun onFilterSelect(type: MediaFilterType) {
        val folder = mediaFilter.value?.folder ?: defaultFilter.folder
        val filter = MediaFilter(type, folder)
        if (mediaFilter.value == filter) return

        mediaFilter.value = filter
        filterMedia()
    }

    fun selectMedia(item: ItemMedia) {
        startSelect = SystemClock.uptimeMillis()

        // Outside batch mode a tap drops any selection and returns without refiltering.
        if (_isBatchMode.value != true) {
            selectedMedia.clear()
            return
        }

        if (selectedMedia.containsKey(item.id)) {
            selectedMedia.remove(item.id)
        } else {
            // For free users the extra pick is ignored silently; only the MAX_SELECTION cap raises
            // the maxSelection event.
            if (isFree() && selectedMedia.size >= FREE_MAX) return
            if (selectedMedia.size < MAX_SELECTION) {
                selectedMedia[item.id] = item
            } else {
                _maxSelection.value = Unit
            }
        }
        filterMedia()
    }

    private fun isFree() = !isPro

    fun onToggleBatch() {
        _isBatchMode.value = !(_isBatchMode.value ?: false)
        if (_isBatchMode.value != true) {
            selectedMedia.clear()
            filterMedia()
        }
    }

    fun onSelectAll() {
        val value = _media.value ?: return
        for (item in value) {
            // Only images are added, in display order, until a cap is hit. For example, a free
            // user with 2 selected gains at most 3 more.
            if (selectedMedia.size >= MAX_SELECTION || isFree() && selectedMedia.size >= FREE_MAX) {
                break
            }
            if (item.type == MediaType.IMAGE) {
                selectedMedia[item.id] = item
            }
        }
        filterMedia()
    }

    fun onDeselectAll() {
        selectedMedia.clear()
        filterMedia()
    }

    fun getSelectedItems(): Array<ItemMedia> {
        // Sorting by folder keeps each folder's items together.
        return selectedMedia.values.toTypedArray().apply { sortBy { it.folder } }
    }

    private fun filterMedia(): Job {
        // The selection is copied on the calling thread so the background job reads a stable set
        // while taps keep changing the map.
        val selected = HashMap(selectedMedia)
        return viewModelScope.launch(context = ioDispatcher) {
            val media = allMedia.value.orEmpty()
            if (media.isEmpty()) {
                Log.d("HomeViewModel", "filterMediaByFolder: isEmpty")
                _media.postValue(emptyList())
                return@launch
            }

            val filter = mediaFilter.value ?: defaultFilter
            Log.d("HomeViewModel", "filterMedia: media size: ${_media.value?.size ?: 0}")
            val isPro = isPro

            if (filter.folder != folderRecent && media.size == FOLDER_RECENT_SIZE) return@launch
            val mediaFolder = ArrayList<ItemMedia>()

            for (item in media) {
                val isSelected = selected.containsKey(item.id)
                // For free users, an unselected item is limited once FREE_MAX items are chosen, or
                // whenever it is a video. With 5 selected, every unselected item is limited; with
                // 2 selected, only videos are.
                val isDisabled = !isPro && !isSelected
                        && (selected.size >= FREE_MAX || item.type == MediaType.VIDEO)

                // The recent folder shows at most FOLDER_RECENT_SIZE items
                if (filter.folder == folderRecent && mediaFolder.size >= FOLDER_RECENT_SIZE) break

                if (item.matchFilter(filter, folderRecent)) {
                    // The copies carry the selection flags, leaving the fetched items themselves
                    // unchanged.
                    mediaFolder.add(item.copy(isSelected = isSelected, isLimited = isDisabled))
                }
            }

            _selectionSize.postValue(selected.size)
            // Time since the last selectMedia call, used only for the log.
            val elps = SystemClock.uptimeMillis() - startSelect
            Log.d(
                "HomeViewModel",
                "filterMedia: folder: ${filter.folder} media: ${mediaFolder.size} elps:$elps"
            )
            // postValue is needed because this runs on the IO dispatcher.
            _media.postValue(mediaFolder)
        }
    }

    fun onClearSelection() {
        selectedMedia.clear()
        filterMedia()
    }

    fun onStoragePermissionGranted() {
        Log.d("HomeViewModel", "onStoragePermissionGranted: ")
        // LiveData emits even when the same Unit is set again, so each grant triggers a new fetch.
        storagePermissions.value = Unit
    }
}
