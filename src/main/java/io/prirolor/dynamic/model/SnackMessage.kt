/*
 * A snack message with optional text, treated as an error by default.
 */
package io.prirolor.dynamic.model

data class SnackMessage(
    val msg: String? = null,
    val isError: Boolean = true
)
