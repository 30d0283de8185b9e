package io.prirolor.eglx.transcoder

import io.prirolor.shared.models.DynamicOutput
import java.nio.ByteBuffer

/**
 * Turns the 256x256 RGBA pixels of a transcoded frame into dynamic params. A null result keeps the
 * params of the previous frame.
 */
interface TncProcessor {
    fun onProcessTncBuffer(frame: ByteBuffer): DynamicOutput?
}
