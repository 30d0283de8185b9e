package io.prirolor.dynamic.ui.export.model

import io.prirolor.dynamic.pfc.model.ImageItem

/**
 * 导出对象
 */
data class ExportItem(
    var isSelected: Boolean,
    var isLocked: Boolean,
    val image: ImageItem
)
