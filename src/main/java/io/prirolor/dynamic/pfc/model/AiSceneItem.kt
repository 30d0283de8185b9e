/*
 * Pairs an AiScene with two flags, selected and detected, as one value.
 */
package io.prirolor.dynamic.pfc.model

import io.prirolor.dynamic.pfc.params.AiScene

data class AiSceneItem(
    val scene: AiScene,
    val isSelected: Boolean,
    val isDetected: Boolean
)
