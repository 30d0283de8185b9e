/*
 * Lists four image states, which are declared in this ordinal order.
 */
package io.prirolor.dynamic.pfc.model

enum class ImageStatus {
    LOADING, SUCCEED, EXPORTING, EXPORTED
}
