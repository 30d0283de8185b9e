/*
 * A callback that receives a frame's pixels as a ByteBuffer.
 */
package io.prirolor.eglx.player

import java.nio.ByteBuffer

interface ExoProcessor {
    fun onProcessExoBuffer(pixelsBuffer: ByteBuffer)
}
