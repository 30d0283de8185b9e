/*
 * OpenGL ES helpers for compiling and linking shader programs, uploading bitmaps into 2D textures,
 * creating vertex buffer objects and direct native-order buffers, setting texture sampling
 * parameters, and testing whether an object is one of Android's surface types. The object holds no
 * state, so every function acts on whatever GL context is current on the calling thread. Several
 * helpers change GL bindings: loadBitmap and setupTexture leave their texture bound, while
 * createGlBuffer resets the array-buffer binding to zero.
 */
package photos.eyeq.dynamic.eglx

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLES31
import android.opengl.GLUtils
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import photos.eyeq.dynamic.ktx.capacity
import photos.eyeq.dynamic.ktx.insert

object EglxUtils {

  /**
   * Bytes per float, used to turn float counts into byte sizes for direct buffers and
   * glBufferData.
   */
  const val FLOAT_SIZE = 4

  const val EXTERNAL_TEXTURE = 0x8D65

  /**
   * Sentinel for "no GL object or location yet"; it matches the -1 that glGetAttribLocation and
   * glGetUniformLocation return for a name they cannot find, which BaseShader relies on.
   */
  const val GL_NOTHING = -1

  /**
   * Returns a linked program handle, or 0 when a shader handle is 0 or linking fails. A compile
   * error does not return 0, because loadShader throws instead, so callers see compile failures as
   * exceptions and link failures as a 0 result.
   */
  fun createProgram(vertexSource: String, fragmentSource: String): Int {
    var status = IntArray(1)
    val vs: Int = loadShader(vertexSource, GLES20.GL_VERTEX_SHADER)
    if (vs == 0) {
      return 0
    }
    val fs: Int = loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER)
    if (fs == 0) {
      return 0
    }
    val programHandle: Int = GLES20.glCreateProgram()
    GLES20.glAttachShader(programHandle, vs)
    GLES20.glAttachShader(programHandle, fs)
    GLES20.glLinkProgram(programHandle)
    GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, status, 0)
    // On link failure the program and both shaders are deleted before returning 0, so no GL
    // objects are left behind.
    if (status[0] != GLES20.GL_TRUE) {
      Log.e("EglxUtils", "Linking program failed")
      GLES20.glDeleteProgram(programHandle)
      GLES20.glDeleteShader(vs)
      GLES20.glDeleteShader(fs)
      return 0
    }

    // Attached shader objects are deleted when shader program is deleted.
    // So can delete them here.
    GLES20.glDeleteShader(vs)
    GLES20.glDeleteShader(fs)

    return programHandle
  }

  /**
   * Creates and compiles one shader and returns its handle; a failed compile throws a
   * RuntimeException carrying the shader kind and the driver's info log.
   */
  private fun loadShader(strSource: String, shaderType: Int): Int {
    val status = IntArray(1)

    val handle = GLES20.glCreateShader(shaderType)
    GLES20.glShaderSource(handle, strSource)
    GLES20.glCompileShader(handle)

    GLES20.glGetShaderiv(handle, GLES20.GL_COMPILE_STATUS, status, 0)
    if (status[0] == GLES20.GL_FALSE) {
      val typeStr = when (shaderType) {
        GLES20.GL_VERTEX_SHADER -> "VERTEX_SHADER"
        GLES20.GL_FRAGMENT_SHADER -> "FRAGMENT_SHADER"
        else -> "UNKNOWN"
      }
      val shaderError = "$typeStr Compilation Failed: ${GLES20.glGetShaderInfoLog(handle)}"
      throw RuntimeException(shaderError)
    }

    return handle
  }

  /**
   * Uploads a bitmap to a GL_TEXTURE_2D and returns the texture name with the uploaded size. An
   * odd width is padded by one transparent column, so 301x200 becomes 302x200 with the source
   * drawn at the origin. With GL_NOTHING a new texture gets a linear, clamped sampler and fresh
   * storage. Otherwise the existing texture's contents are replaced with texSubImage2D, which
   * needs that texture to be at least the padded size. The texture stays bound on return.
   */
  fun loadBitmap(textureId: Int, bitmap: Bitmap): Pair<Int, Size> {
    var mutable = bitmap
    if (bitmap.width % 2 == 1) {
      mutable = Bitmap.createBitmap(
        bitmap.width + 1, bitmap.height, Bitmap.Config.ARGB_8888).apply {
        Canvas(this).apply {
          drawARGB(0, 0, 0, 0)
          drawBitmap(bitmap, 0F, 0F, null)
        }
      }
    }

    val textureIds = IntArray(1)
    if (textureId == GL_NOTHING) {
      GLES30.glGenTextures(1, textureIds, 0)
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIds[0])
      setupSampler(GLES30.GL_TEXTURE_2D)
      GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, mutable, 0)
    } else {
      GLES31.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
      GLUtils.texSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, mutable)
      textureIds[0] = textureId
    }

    // The size reported is the padded one, so it can be one pixel wider than the input bitmap.
    return textureIds[0] to Size(
      mutable.width, mutable.height)

  }

  /**
   * Copies the floats into a direct buffer and uploads them as a static array buffer, sized in
   * bytes as capacity times 4, so 20 floats give 80 bytes. The array-buffer binding is reset to 0
   * afterwards.
   */
  fun createGlBuffer(data: FloatArray): Int {
    val buffer: FloatBuffer = createFloatBuffer(data.size)
    buffer.insert(data)

    val buffers = IntArray(1)
    GLES20.glGenBuffers(1, buffers, 0)
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0])
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity() * FLOAT_SIZE,
      buffer, GLES20.GL_STATIC_DRAW)
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

    return buffers[0]
  }

  /**
   * The size argument counts floats, so 10 gives a 40-byte direct buffer.
   */
  fun createFloatBuffer(size: Int): FloatBuffer {
    return ByteBuffer.allocateDirect(size * FLOAT_SIZE)
      .order(ByteOrder.nativeOrder())
      .asFloatBuffer()
  }

  /**
   * Unlike createFloatBuffer, the size argument here counts bytes.
   */
  fun createBuffer(size: Int): ByteBuffer {
    return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())
  }

  /**
   * The byte count comes from the capacity extension on Size. The buffer is set to little-endian,
   * and any allocation failure is rethrown with the requested dimensions in the message.
   */
  fun createPixelBuffer(size: Size = Size(256, 256)): ByteBuffer {
    return try {
      ByteBuffer.allocateDirect(size.capacity()).apply {
        order(ByteOrder.LITTLE_ENDIAN)
      }
    } catch (e: Exception) {
      throw RuntimeException("Failed to create pixel buffer " +
        "size: ${size.width}x${size.height}, capacity:${size.capacity()}", e)
    }
  }

  /**
   * Binds the texture itself and then uses a nearest minification filter, unlike setupSampler,
   * which uses linear for both filters and only affects the texture already bound to target.
   */
  fun setupTexture(target: Int, texture: Int) {
    GLES20.glBindTexture(target, texture)
    GLES20.glTexParameteri(
      target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(
      target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
    GLES20.glTexParameteri(
      target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(
      target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
  }

  fun setupSampler(target: Int) {
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
  }

  /**
   * Returns true only for SurfaceView, Surface, SurfaceHolder or SurfaceTexture instances; null
   * and every other type give false.
   */
  fun checkSurface(surface: Any?): Boolean {
    if (surface == null) {
      return false
    }

    return surface is SurfaceView
      || surface is Surface
      || surface is SurfaceHolder
      || surface is SurfaceTexture
  }

}
