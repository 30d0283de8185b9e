/*
 * Receives frame buffers for inference; the debug variant may return outputs and returns null by
 * default.
 */
package photos.eyeq.dynamic

import java.nio.ByteBuffer
import photos.eyeq.dynamic.model.DynamicOutputs

interface DynamicListener {

    fun onInference(frameBuffer: ByteBuffer)

    fun onInferenceDebug(frameBuffer: ByteBuffer): DynamicOutputs? = null

}
