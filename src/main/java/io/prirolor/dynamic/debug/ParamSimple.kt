/*
 * Immutable record of a named parameter's string value; isTitle defaults to false.
 */
package io.prirolor.dynamic.debug

data class ParamSimple(val name: String, val param: String, val value: String, val isTitle: Boolean = false)
