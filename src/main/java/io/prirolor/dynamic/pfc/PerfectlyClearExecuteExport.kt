/*
 * Republishes the current image list through the result holder, unchanged.
 */
package io.prirolor.dynamic.pfc

internal class PerfectlyClearExecuteExport (
    private val clear: PerfectlyClear
) {

    fun execute() {
        clear._result.value = clear.images
    }
}
