/*
 * Thin GLES30 wrappers that clear just the colour buffer, set the clear colour to opaque black,
 * and set a viewport at the origin sized to a Size or to a FrameBufferObject.
 */
package photos.eyeq.dynamic.eglx

import android.opengl.GLES20
import android.opengl.GLES30
import android.util.Size

object GLES {

  fun glClear() {
    GLES30.glClear(GLES20.GL_COLOR_BUFFER_BIT)
  }

  fun glClearColor() {
    GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
  }

  fun glViewport(size: Size) {
    GLES30.glViewport(0, 0, size.width, size.height)
  }

  fun glViewport(fbo: FrameBufferObject) {
    GLES30.glViewport(0, 0, fbo.size.width, fbo.size.height)
  }

}
