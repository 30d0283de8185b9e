/*
 * Removes the image at index, then republishes the list and the removed index.
 */
package io.prirolor.dynamic.pfc

private class PerfectlyClearDeleteImage (
    private val clear: PerfectlyClear,
    private val index: Int
) {

    fun execute() {
        clear.images.removeAt(index)
        clear._result.value = clear.images
        clear._removeIndex.value = index
    }
}
