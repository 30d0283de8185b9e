/*
 * Optionally marks the image as selected, then republishes the image list and posts the index
 * currently held in the reference.
 */
package io.prirolor.dynamic.pfc

import io.prirolor.dynamic.pfc.model.ImageItem

import kotlin.jvm.internal.Ref

private class PerfectlyClearStartEditImage (
    private val select: Boolean,
    private val clear: PerfectlyClear,
    private val image: ImageItem,
    private val notifyIndex: Ref.IntRef
) {

    fun execute(){
        if (select) clear._selectedImage.value = image
        clear._result.value = clear.images
        clear._notifyIndex.postValue(notifyIndex.element)
    }
}
