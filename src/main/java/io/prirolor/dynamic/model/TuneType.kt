/*
 * Lists the five TuneType values, from AUTO through FINISH.
 */
package io.prirolor.dynamic.model

enum class TuneType { AUTO, TOOLS, BEAUTIFY, LOOKS, FINISH }
