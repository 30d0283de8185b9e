/*
 * Builds the list of scene items for the preview screen by combining the scene list from
 * ParamsRepository with the selected batch parameters, and passes user actions on to
 * PerfectlyClear. A MediatorLiveData watches both sources. Each change cancels the build in
 * progress and starts a new one on the IO dispatcher, which marks the selected and detected
 * scenes. The result is posted on the UI dispatcher together with the selected index.
 */
package io.prirolor.dynamic.ui.preview.scene

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import io.prirolor.dynamic.core.ioDispatcher
import io.prirolor.dynamic.core.uiDispatcher
import io.prirolor.dynamic.pfc.PerfectlyClear
import io.prirolor.dynamic.pfc.model.AiSceneItem
import io.prirolor.dynamic.pfc.model.BatchParam
import io.prirolor.dynamic.pfc.params.AiScene
import io.prirolor.dynamic.pfc.params.ParamsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class SceneViewModel @Inject constructor(
    private val perfectlyClear: PerfectlyClear,
) : ViewModel() {
    /**
     * toList takes a snapshot of the repository scenes, so this LiveData starts with a value the
     * mediator can combine with the params.
     */
    private val _scenes = MutableLiveData(ParamsRepository.scenes.toList())
    private val _params = perfectlyClear.selectedParam

    private val sceneItems: MediatorLiveData<List<AiSceneItem>> = MediatorLiveData()
    val scenes: LiveData<List<AiSceneItem>> = sceneItems
    /**
     * Null params hide the auto button.
     */
    val showAutoBtn: LiveData<Boolean> = _params.map { it?.getActiveAuto() ?: false }

    // Index of the selected scene in the last built item list
    var scrollPosition: Int = 0
        private set

    /**
     * Holds the build in progress so that a newer change can cancel it before it posts an older
     * list.
     */
    private var itemsJob: Job? = null

    init {
        // Either source firing rebuilds from the latest value of the other. While the other is
        // still null, createItems returns without posting.
        sceneItems.addSource(_params) { itemsJob?.cancel(); itemsJob = createItems(param = it, _scenes.value) }
        sceneItems.addSource(_scenes) { itemsJob?.cancel(); itemsJob = createItems(_params.value, scenes = it) }
    }

    fun onAiStrengthChange(strength: Int) {
        perfectlyClear.setAiStrength(strength)
    }

    fun onSceneSelected(scene: AiScene) {
        perfectlyClear.setScene(scene)
    }

    fun onSceneAuto(src: String) {
        perfectlyClear.onSceneAuto()
    }

    /**
     * Example: scenes [A, B, C], selected B, detected C gives position 1, with B flagged selected
     * and C flagged detected. If no scene equals the selected one, position stays 0.
     */
    private fun createItems(param: BatchParam?, scenes: List<AiScene>?): Job = viewModelScope.launch(ioDispatcher) {
        // An empty scene list or missing params leaves the previously posted list and scroll
        // position unchanged.
        if (scenes.isNullOrEmpty() || param == null) {
            return@launch
        }

        val selected = param.getSelectedScene()
        val detected = param.getDetectedScene()
        var position = 0

        val items = ArrayList<AiSceneItem>(scenes.size)

        scenes.forEachIndexed { index, scene ->
            if (scene == selected) {
                position = index
            }
            items += AiSceneItem(
                scene = scene,
                isSelected = scene == selected,
                isDetected = scene == detected,
            )
        }

        // Set before the value so the position already matches this list when observers receive
        // it.
        withContext(uiDispatcher) {
            scrollPosition = position
            sceneItems.value = items
        }
    }
}
