/*
 * Holds three mutable Long totals that start at zero and can be changed in place.
 */
package io.prirolor.dynamic.pfc.model

data class Bench(
    var calc: Long = 0,
    var apply: Long = 0,
    var thumbnails: Long = 0
)
