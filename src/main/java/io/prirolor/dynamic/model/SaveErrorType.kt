/*
 * Lists the reasons a save can fail, as carried by SaveResult.Error.
 */
package io.prirolor.dynamic.model

enum class SaveErrorType { MSG, NO_SUBSCRIPTION }
