package io.prirolor.dynamic.ui.export.model

/**
 * 导出状态信息
 */
data class ExportInfo(
    val status: ExportStatus,
    val mode: ExportMode,
    val selected: Int,
    val exported: Int,
    val size: Float,
)
