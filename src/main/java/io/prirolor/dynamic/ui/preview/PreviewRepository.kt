/*
 * Gives the preview screen one shared place to read editing data. Preset lists are handed straight
 * through from ThumbnailsManager as LiveData, while parameters and groups are read from
 * ParamsRepository on first access and then kept.
 */
package io.prirolor.dynamic.ui.preview

import androidx.lifecycle.LiveData
import io.prirolor.dynamic.pfc.ThumbnailsManager
import io.prirolor.dynamic.pfc.model.BeautifyItem
import io.prirolor.dynamic.pfc.model.LooksItem
import io.prirolor.dynamic.pfc.params.Param
import io.prirolor.dynamic.pfc.params.ParamGroup
import io.prirolor.dynamic.pfc.params.ParamsRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PreviewRepository @Inject constructor(thumbnails: ThumbnailsManager) {

    /**
     * This is the manager's own LiveData, not a copy, so observers get its updates directly.
     */
    val beautifyPresets: LiveData<List<BeautifyItem>> = thumbnails.beautify

    val looksPresets: LiveData<List<LooksItem>> = thumbnails.looks

    /**
     * A lazy value reads ParamsRepository once and then always returns that first reference.
     */
    val params: Array<Param> by lazy {
        ParamsRepository.params
    }

    val toolsGroups: List<ParamGroup> by lazy {
        ParamsRepository.toolsGroup
    }

    val beautifyGroups: List<ParamGroup> by lazy {
        ParamsRepository.beautifyGroup
    }


    // Looks

    val looksGroups: List<ParamGroup> by lazy {
        ParamsRepository.looksGroup
    }

    val looksParams: List<Param> by lazy {
        ParamsRepository.looksParams
    }


    // Finishing

    val finishingParams: List<Param> by lazy {
        ParamsRepository.finishingParams
    }

}
