/*
 * Hosts the renderer in a GLSurfaceView set up for OpenGL ES 3, with an RGBA8888 surface, a 16-bit
 * depth buffer and no stencil, and it draws only on request. Each setter queues its renderer call
 * onto the GL thread and then asks for one redraw.
 */
package io.prirolor.shared.preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.util.AttributeSet

class PerfectlyClearView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    GLSurfaceView(context, attrs) {

    private val renderer = PerfectlyClearRenderer()

    init {
        // Checks for a GL error after every GL call, and logs each call.
        debugFlags = DEBUG_CHECK_GL_ERROR or DEBUG_LOG_GL_CALLS
        setEGLContextClientVersion(3)
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        holder.setFormat(PixelFormat.RGBA_8888)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun setBitmap(bitmap: Bitmap) {
        // The renderer changes GL state, so the call runs on the GL thread rather than on the
        // caller's thread.
        queueEvent {
            renderer.setImageBitmap(bitmap, recycle = false)
            requestRender()
        }
    }

    fun setParams(globalMap: FloatArray, localMap: FloatArray, fusionMap: FloatArray) {
        queueEvent {
            renderer.setParams(globalMap, localMap, fusionMap)
            requestRender()
        }
    }

    fun setFilterType(type: PfcFilterType) {
        queueEvent {
            renderer.setFilterType(type)
            requestRender()
        }
    }

    fun setStrength(strength: Float) {
        queueEvent {
            renderer.setStrength(strength)
            requestRender()
        }
    }
}
