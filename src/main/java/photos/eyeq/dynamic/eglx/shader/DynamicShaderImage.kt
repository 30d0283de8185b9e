/*
 * Draws a texture from client-side vertex arrays with the DynamicShader parameters applied, and
 * can scale those parameters toward a factor of 1 and a bias of 0. setDynamicParams keeps an
 * untouched copy of the global and local maps. Each tweak starts again from that copy, so repeated
 * calls do not compound, and writes the result into globalBuffer and localBuffer for onDrawDynamic
 * to use. Both draw and tweak return early until hasParams is true.
 */
package photos.eyeq.dynamic.eglx.shader

import android.opengl.GLES20
import android.util.Log
import java.nio.FloatBuffer
import photos.eyeq.dynamic.model.DynamicOutputs

/**
 * Shader to draw an image with dynamic parameters (global/local/fusion).
 */
class DynamicShaderImage : DynamicShader() {

  /**
   * Sized from the parent's globalSize and localSize, and filled only through copyInto from the
   * DynamicOutputs maps.
   */
  private val originalGlobalMap = FloatArray(globalSize)
  private val originalLocalMap = FloatArray(localSize)
  private val tweakedGlobalMap = FloatArray(globalSize)
  private val tweakedLocalMap = FloatArray(localSize)

  @Synchronized
  fun draw(texName: Int, vertexBuffer: FloatBuffer, coordBuffer: FloatBuffer) {
    if (!hasParams) {
      return
    }

    // アタッチされている頂点属性情報を使用
    GLES20.glUseProgram(program)

    // 頂点座標情報を渡す
    vertexBuffer.rewind()
    // Positions have 2 tightly packed components read from client memory, unlike the 3-float
    // interleaved VBO layout that DynamicShaderVideo uses.
    GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
    GLES20.glEnableVertexAttribArray(position)

    // テクスチャ座標情報を渡す
    coordBuffer.rewind()
    GLES20.glVertexAttribPointer(textureCoordinate, 2, GLES20.GL_FLOAT, false, 0, coordBuffer)
    GLES20.glEnableVertexAttribArray(textureCoordinate)

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    // バインドされているテクスチャを使って描画を行う（ターゲット指定）
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName)
    // 使用するテクスチャを指定（フラグメントシェーダーのサンプラと紐付け）
    GLES20.glUniform1i(imageTexture, 0)

    // Runs after texture unit 0 is bound and before the draw call, so the parent's dynamic
    // parameters are in place for this draw.
    onDrawDynamic()

    // 最終的な描画を実行
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

    // 頂点属性を無効化
    GLES20.glDisableVertexAttribArray(position)
    GLES20.glDisableVertexAttribArray(textureCoordinate)

    // 他で使用されるテクスチャに影響が出ないようにするために無効化する
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
  }

  override fun setDynamicParams(dynamicOutputs: DynamicOutputs) {
    dynamicOutputs.global.copyInto(originalGlobalMap)
    dynamicOutputs.local.copyInto(originalLocalMap)
    super.setDynamicParams(dynamicOutputs)
  }

  /**
   * A strength of 1 keeps the original maps; 0 turns every factor into 1 and every bias into 0.
   * For example, factor 1.4 with bias 0.2 at strength 0.5 becomes 1.2 with bias 0.1. The range
   * check only runs once parameters exist.
   */
  fun tweak(strength: Float) {
    if (!hasParams) {
      return
    }

    Log.d("DynamicShaderImage", "tweak: $strength")

    require(strength in 0.0..1.0) { "Strength must be in range 0 to 1" }

    originalGlobalMap.copyInto(tweakedGlobalMap)
    originalLocalMap.copyInto(tweakedLocalMap)

    tweakGlobalCurve(tweakedGlobalMap, strength)
    tweakLocalCurve(tweakedLocalMap, strength)

    // Rewinding before put makes the writes start at index 0; rewinding afterwards lets readers
    // start from the beginning. fusionBuffer is only rewound and never rewritten.
    globalBuffer.rewind()
    localBuffer.rewind()

    globalBuffer.put(tweakedGlobalMap)
    localBuffer.put(tweakedLocalMap)

    globalBuffer.rewind()
    localBuffer.rewind()
    fusionBuffer.rewind()
  }

  /**
   * Treats the local map as a 16x16 grid of 54-float cells, with each cell starting at i*864 +
   * j*54, so cell (1,2) starts at 972. Each cell is adjusted exactly like a global curve.
   */
  private fun tweakLocalCurve(srcMap: FloatArray, strength: Float) {
    for (i in 0 until 16) {
      for (j in 0 until 16) {
        val offset = i * 864 + j * 54
        val srcMapInside = srcMap.copyOfRange(offset, offset + 54)
        tweakGlobalCurve(srcMapInside, strength)
        for (k in 0 until 54) {
          srcMap[offset + k] = srcMapInside[k]
        }
      }
    }
  }

  /**
   * Walks 9 groups of 3 (factor, bias) pairs, which covers 54 floats at offset i*6 + j*2; for
   * example, i=2 and j=1 touch indices 14 and 15.
   */
  private fun tweakGlobalCurve(srcMap: FloatArray, strength: Float) {
    for (i in 0 until 9) {
      for (j in 0 until 3) {
        val offset = i * 6 + j * 2
        srcMap[offset] = srcMap[offset] * strength + (1.0f - strength) // factor
        srcMap[offset + 1] *= strength // bias
      }
    }
  }

}
