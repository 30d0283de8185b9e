package io.prirolor.dynamic.action

/**
 * One analytics event parameter: Action sends name with value.toString().
 */
data class ActionParam(val name: String, val value: Any)
