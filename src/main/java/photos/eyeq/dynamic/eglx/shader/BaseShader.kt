/*
 * Base for shaders that draw a textured full-screen quad. setup compiles the subclass's sources
 * and uploads two interleaved quad VBOs that differ only in V. It then looks up the position and
 * inputTextureCoordinate attributes and the inputImageTexture uniform, throwing if any is missing.
 * Subclasses draw with the protected handles and layout constants. release deletes the program and
 * buffers and resets every handle, so setup must run again before the next draw.
 */
package photos.eyeq.dynamic.eglx.shader

import android.opengl.GLES20
import photos.eyeq.dynamic.eglx.EglxUtils

abstract class BaseShader(private val vertexSource: String,
                          private val fragmentSource: String
) {
  private val FLOAT_SIZE = 4

  protected val VERTICES_DATA_POS_SIZE = 3
  protected val VERTICES_DATA_UV_SIZE = 2
  /**
   * Each vertex holds 3 position floats and 2 UV floats, giving a 20-byte stride; the UV offset
   * below works out to 12 bytes.
   */
  protected val VERTICES_DATA_STRIDE_BYTES = (VERTICES_DATA_POS_SIZE + VERTICES_DATA_UV_SIZE) * FLOAT_SIZE
  protected val VERTICES_DATA_POS_OFFSET = 0
  protected val VERTICES_DATA_UV_OFFSET = VERTICES_DATA_POS_OFFSET + VERTICES_DATA_POS_SIZE * FLOAT_SIZE

  protected val externalTexture = EglxUtils.EXTERNAL_TEXTURE

  //@formatter:off
  private val VERTICES_DATA_NORMAL = floatArrayOf(
     // X,     Y,     Z     U,     V
    -1.0f,  1.0f, 0.0f, 0.0f, 1.0f,
     1.0f,  1.0f, 0.0f, 1.0f, 1.0f,
     1.0f, -1.0f, 0.0f, 1.0f, 0.0f,
    -1.0f, -1.0f, 0.0f, 0.0f, 0.0f
  )
  /**
   * Same positions as the normal quad but with V flipped, so the top edge samples V=0 instead of
   * V=1.
   */
  private val VERTICES_DATA_INVERTED = floatArrayOf(
    // X,     Y,     Z     U,     V
    -1.0f,  1.0f, 0.0f, 0.0f, 0.0f,
     1.0f,  1.0f, 0.0f, 1.0f, 0.0f,
     1.0f, -1.0f, 0.0f, 1.0f, 1.0f,
    -1.0f, -1.0f, 0.0f, 0.0f, 1.0f
  )
  /**
   * If linking fails, createProgram leaves this at 0; the location lookups then return -1 and
   * checkShaderAttrLocation throws.
   */
  protected var program: Int = EglxUtils.GL_NOTHING
  protected var vertexNormalBuffer: Int = EglxUtils.GL_NOTHING
  protected var vertexInvertBuffer: Int = EglxUtils.GL_NOTHING
  protected var position: Int = EglxUtils.GL_NOTHING
  protected var textureCoordinate: Int = EglxUtils.GL_NOTHING
  protected var imageTexture: Int = EglxUtils.GL_NOTHING
  //@formatter:on
  open fun setup() {
    program = EglxUtils.createProgram(vertexSource, fragmentSource)
    vertexNormalBuffer = EglxUtils.createGlBuffer(VERTICES_DATA_NORMAL)
    vertexInvertBuffer = EglxUtils.createGlBuffer(VERTICES_DATA_INVERTED)
    position = GLES20.glGetAttribLocation(program, "position")
    textureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate")
    imageTexture = GLES20.glGetUniformLocation(program, "inputImageTexture")

    checkShaderAttrLocation()
  }

  /**
   * Gathers every missing name into a single message, for example "position, imageTexture", before
   * throwing.
   */
  private fun checkShaderAttrLocation() {
    var errorVariable: String? = null
    if (position == EglxUtils.GL_NOTHING) {
      errorVariable = "position"
    }
    if (textureCoordinate == EglxUtils.GL_NOTHING) {
      errorVariable = errorVariable?.let { "$it, textureCoordinate" } ?: "textureCoordinate"
    }
    if (imageTexture == EglxUtils.GL_NOTHING) {
      errorVariable = errorVariable?.let { "$it, imageTexture" } ?: "imageTexture"
    }
    errorVariable?.let {
      throw RuntimeException("Failed to find $errorVariable in shader source")
    }
  }

  /**
   * Attribute and uniform locations are reset too, so an instance cannot draw again until setup
   * runs.
   */
  open fun release() {
    GLES20.glDeleteProgram(program)
    GLES20.glDeleteBuffers(1, intArrayOf(vertexNormalBuffer), 0)
    GLES20.glDeleteBuffers(1, intArrayOf(vertexInvertBuffer), 0)
    program = EglxUtils.GL_NOTHING
    vertexNormalBuffer = EglxUtils.GL_NOTHING
    vertexInvertBuffer = EglxUtils.GL_NOTHING
    position = EglxUtils.GL_NOTHING
    textureCoordinate = EglxUtils.GL_NOTHING
    imageTexture = EglxUtils.GL_NOTHING
  }

}
