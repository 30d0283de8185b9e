/*
 * States of a save: in progress, done, or failed with a reason and an optional message resource.
 */
package io.prirolor.dynamic.model

sealed class SaveResult {
    object Loading : SaveResult()
    object Saved : SaveResult()
    class Error(val type: SaveErrorType, val msgRes: Int? = null) : SaveResult()
}
