package io.prirolor.dynamic.ui.export.model

/**
 * Where exported images are written: the media gallery or the app cache.
 */
enum class ExportDst {
    GALLERY, // 媒体
    CACHE  // 缓存
}
