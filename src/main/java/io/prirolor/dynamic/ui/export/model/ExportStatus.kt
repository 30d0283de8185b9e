/*
 * Declares four states, in order: loading, pending, exporting, succeeded.
 */
package io.prirolor.dynamic.ui.export.model

/**
 * 图片导出状态
 */
enum class ExportStatus {
    LOADING,
    PENDING,
    EXPORTING,
    SUCCEED,
}
