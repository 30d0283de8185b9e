/*
 * Lists three export modes: save, share and none.
 */
package io.prirolor.dynamic.ui.export.model

enum class ExportMode {
    SAVE,
    SHARE,
    NONE,
}
