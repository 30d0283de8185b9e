/*
 * Shows one bitmap through ImageRenderer on an OpenGL ES 3 surface that redraws only on request.
 * Each setter passes its value to the renderer inside queueEvent, so renderer state changes only
 * on the GL thread, and then asks for one frame. Because every call goes through the same queue,
 * calls take effect in the order they were made.
 */
package photos.eyeq.dynamic.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import photos.eyeq.dynamic.ImageResultListener
import photos.eyeq.dynamic.image.ImageRenderer
import photos.eyeq.dynamic.image.ImageRotation
import photos.eyeq.dynamic.model.DynamicOutputs

class DynamicImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GLSurfaceView(context, attrs) {

    private val renderer = ImageRenderer()

    init {
        // Checks for a GL error after each call and logs every call, which adds cost to every
        // frame.
        debugFlags = DEBUG_CHECK_GL_ERROR or DEBUG_LOG_GL_CALLS
        setEGLContextClientVersion(3)
        // Asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil, matching the
        // RGBA_8888 surface format set next; GLSurfaceView needs this setup before setRenderer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        holder.setFormat(PixelFormat.RGBA_8888)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun setBitmap(bitmap: Bitmap) {
        queueEvent {
            renderer.setImageBitmap(bitmap)
            requestRender()
        }
    }

    fun setParams(outputs: DynamicOutputs) {
        queueEvent {
            renderer.setDynamicParams(outputs)
            requestRender()
        }
    }

    fun setStrength(strength: Float) {
        queueEvent {
            renderer.setStrength(strength)
            requestRender()
        }
    }

    fun setRotation(rotation: ImageRotation) {
        queueEvent {
            renderer.setRotation(rotation)
            requestRender()
        }
    }

    fun setFlipHorizontal(flip: Boolean) {
        queueEvent {
            renderer.setFlipHorizontal(flip)
            requestRender()
        }
    }

    fun setFlipVertical(flip: Boolean) {
        queueEvent {
            renderer.setFlipVertical(flip)
            requestRender()
        }
    }

    /**
     * Runs after any setters queued before it, and requests no extra frame.
     */
    fun getResultBitmap(listener: ImageResultListener) {
        queueEvent {
            renderer.getResultBitmap(listener)
        }
    }
}
