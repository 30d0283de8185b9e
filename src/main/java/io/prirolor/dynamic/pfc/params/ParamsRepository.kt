/*
 * Central lookup for scene, parameter, group and preset tables, each built lazily on first access.
 * getScene redirects a detected id through the scene map, folds it below 1000 and searches the
 * scene array, returning AiScene.Original when nothing matches.
 */
package io.prirolor.dynamic.pfc.params

object ParamsRepository {

    fun getScene(id: Int): AiScene {
        // An id missing from the map is used as it is, so 1102 maps to 1 and then stays 1, while
        // 1007 is not mapped and becomes 7.
        val index = sceneMap.getOrDefault(id, id) % 1000
        return scenes.find { it.id == index } ?: AiScene.Original
    }

    val scenes: Array<AiScene> by lazy { AiScene.values() }
    val params: Array<Param> by lazy { Param.values() }

    val toolsGroup: List<ParamGroup> by lazy {
        listOf(ParamGroup.AI, ParamGroup.Tone, ParamGroup.Color, ParamGroup.Details)
    }

    val beautifyGroup: List<ParamGroup> by lazy {
        listOf(ParamGroup.Eye, ParamGroup.Face, ParamGroup.Skin)
    }

    val beautifyPresets: Array<BeautifyPreset> by lazy { BeautifyPreset.values() }

    val looksGroup: List<ParamGroup> by lazy {
        listOf(
            ParamGroup.BnWFilm,
            ParamGroup.ColorFilmStocks,
            ParamGroup.Vintage,
            ParamGroup.Light,
            ParamGroup.Retro,
            ParamGroup.StylizedColor,
            ParamGroup.ColorGrades,
        )
    }

    val looksPresets: Array<LooksPreset> by lazy { LooksPreset.values() }
    /**
     * Looks and finishing params are subsets of params chosen by their group, keeping the enum
     * order.
     */
    val looksParams: List<Param> by lazy { params.filter { it.group == ParamGroup.Looks } }

    val finishingParams: List<Param> by lazy { params.filter { it.group == ParamGroup.Finishing } }

    private val sceneMap: Map<Int, Int> by lazy {
        createSceneMap()
    }

    // Redirects detected scene ids to the scene id that is actually used
    internal fun createSceneMap(): Map<Int, Int> {
        val map = mutableMapOf<Int, Int>()

        map[1] = 1
        map[3] = 1
        map[4] = 1
        map[5] = 1
        map[6] = 1
        map[7] = 1
        map[102] = 1
        map[1102] = 1
        map[1003] = 1
        map[1004] = 1
        map[1005] = 1
        map[1006] = 1

        map[54] = 60
        map[55] = 60
        map[56] = 60
        map[92] = 60

        return map
    }

    const val AI_STRENGTH_DEFAULT = 80
}
