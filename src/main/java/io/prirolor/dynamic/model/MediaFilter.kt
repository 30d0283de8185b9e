/*
 * Pairs the folder and type that ItemMedia.matchFilter checks items against.
 */
package io.prirolor.dynamic.model

data class MediaFilter(var type: MediaFilterType, var folder: String)
