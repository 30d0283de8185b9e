/*
 * Manages one offscreen render target made of a framebuffer, an RGBA texture attached as colour 0,
 * and a 16-bit depth renderbuffer of the same size. setup(Size) reallocates only when nothing
 * exists yet or the size changed, while setup(width, height) always releases and rebuilds. A
 * caller runs setup on a GL thread, calls enable before drawing into the target, and reads texName
 * to sample the result in a later pass. release frees all three GL names.
 */
package photos.eyeq.dynamic.eglx

import android.opengl.GLES20
import android.util.Log
import android.util.Size
import photos.eyeq.dynamic.eglx.EglxUtils.GL_NOTHING

class FrameBufferObject(
) {

  private var frameBufferName: Int = GL_NOTHING
  private var renderBufferName: Int = GL_NOTHING

  var width: Int = 0
    private set

  var height: Int = 0
    private set

  var texName: Int = GL_NOTHING
    private set

  /**
   * Starts as 0x0 because width and height are still 0 when this initializer runs.
   */
  var size: Size = Size(width, height)
    private set

  /**
   * Asking twice for 1080x1920 allocates only once, because Size equality compares width and
   * height.
   */
  fun setup(size: Size) {
    if (texName == GL_NOTHING) {
      setup(size.width, size.height)
    } else if (this.size != size) {
      setup(size.width, size.height)
    }
  }

  /**
   * Existing objects are released before the limit checks, so an IllegalArgumentException for a
   * size above GL_MAX_TEXTURE_SIZE or GL_MAX_RENDERBUFFER_SIZE leaves this object with no GL
   * resources.
   */
  fun setup(width: Int, height: Int) {
    release()

    var maxSize = 0

    val tmp = IntArray(1)
    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, tmp, 0)
    maxSize = tmp[0]
    if (maxSize < width || maxSize < height) {
      throw IllegalArgumentException("GL_MAX_TEXTURE_SIZE: maxSize:$maxSize " +
        "width:$width height:$height")
    }
    GLES20.glGetIntegerv(GLES20.GL_MAX_RENDERBUFFER_SIZE, tmp, 0)
    maxSize = tmp[0]
    if (maxSize < width || maxSize < height) {
      throw IllegalArgumentException("GL_MAX_RENDERBUFFER_SIZE: maxSize:$maxSize " +
        "width:$width height:$height")
    }
    // Records the caller's framebuffer, renderbuffer and 2D texture bindings so they can be
    // restored after a successful setup.
    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, tmp, 0)
    val old_fbo = tmp[0]
    GLES20.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, tmp, 0)
    val old_rbo = tmp[0]
    GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, tmp, 0)
    val old_tex = tmp[0]

    try {
      this.width = width
      this.height = height
      this.size = Size(width, height)

      // create frame buffer object
      GLES20.glGenFramebuffers(1, tmp, 0)
      frameBufferName = tmp[0]
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferName)

      // create render buffer as depth buffer
      GLES20.glGenRenderbuffers(1, tmp, 0)
      renderBufferName = tmp[0]
      GLES20.glBindRenderbuffer(
        GLES20.GL_RENDERBUFFER, renderBufferName)
      GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
        GLES20.GL_DEPTH_COMPONENT16, width, height)
      GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
        GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderBufferName)

      // create texture to render
      GLES20.glGenTextures(1, tmp, 0)
      texName = tmp[0]
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName)
      EglxUtils.setupSampler(GLES20.GL_TEXTURE_2D)
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,
        0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
      GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
        GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texName, 0)

      // check status
      val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
      if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
        throw IllegalStateException("Failed to initialize framebuffer object $status")
      }
    } catch (e: Exception) {
      // Frees whatever was created before the failure, logs it, and rethrows the same exception to
      // the caller.
      release()
      Log.e("FrameBufferObject", "setup Exception:", e)
      throw e // rethrow
    }

    // restore previous bindings
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, old_fbo)
    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, old_rbo)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, old_tex)
  }

  /**
   * Resets all three names to GL_NOTHING; width, height and size keep their last values.
   */
  fun release() {
    val tmp = intArrayOf(texName)
    GLES20.glDeleteTextures(1, tmp, 0)
    tmp[0] = renderBufferName
    GLES20.glDeleteRenderbuffers(1, tmp, 0)
    tmp[0] = frameBufferName
    GLES20.glDeleteFramebuffers(1, tmp, 0)
    texName = GL_NOTHING
    frameBufferName = GL_NOTHING
    renderBufferName = GL_NOTHING
  }

  /**
   * Binds only the framebuffer; the viewport has to be set separately, for example with
   * GLES.glViewport(fbo).
   */
  fun enable() {
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferName)
  }

}
