/*
 * Pairs a Param with its selection state, unselected by default.
 */
package io.prirolor.dynamic.pfc.params

data class ParamItem(val param: Param,
                     val isSelected: Boolean = false)
