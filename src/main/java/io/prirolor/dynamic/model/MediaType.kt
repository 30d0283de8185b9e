/*
 * The two kinds of media an ItemMedia can hold.
 */
package io.prirolor.dynamic.model

enum class MediaType { IMAGE, VIDEO }
