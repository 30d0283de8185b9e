/*
 * Lists the two orientations, horizontal and vertical.
 */
package io.prirolor.dynamic.model

enum class Orientation { HORIZONTAL, VERTICAL }
