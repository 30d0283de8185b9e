/*
 * Draws a 2D texture with the DynamicShader parameters applied, reading the quad from BaseShader's
 * normal VBO instead of client arrays, and does nothing until hasParams is true. The VBO stays
 * bound only while the attributes are set up and drawn, and both it and the texture are unbound at
 * the end.
 */
package photos.eyeq.dynamic.eglx.shader

import android.opengl.GLES30

/**
 * Shader to draw video frames using the normal vertex buffer.
 */
class DynamicShaderVideo : DynamicShader() {

  @Synchronized
  fun draw(texName: Int) {
    if (!hasParams) {
      return
    }

    // アタッチされている頂点属性情報を使用
    GLES30.glUseProgram(program)

    // 頂点座標情報を渡す
    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexNormalBuffer)
    // While a VBO is bound, the last argument is a byte offset into it: positions start at 0 and
    // UVs at 12, with a 20-byte stride.
    GLES30.glVertexAttribPointer(
      position, VERTICES_DATA_POS_SIZE, GLES30.GL_FLOAT,
      false, VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_POS_OFFSET)
    GLES30.glEnableVertexAttribArray(position)

    // テクスチャ座標情報を渡す
    GLES30.glVertexAttribPointer(
      textureCoordinate, VERTICES_DATA_UV_SIZE, GLES30.GL_FLOAT,
      false, VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_UV_OFFSET)
    GLES30.glEnableVertexAttribArray(textureCoordinate)

    GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
    // バインドされているテクスチャを使って描画を行う（ターゲット指定）
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texName)
    // 使用するテクスチャを指定（フラグメントシェーダーのサンプラと紐付け）
    GLES30.glUniform1i(imageTexture, 0)

    onDrawDynamic()

    // 最終的な描画を実行
    GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)


    // 頂点属性を無効化
    GLES30.glDisableVertexAttribArray(position)
    GLES30.glDisableVertexAttribArray(textureCoordinate)

    // 他で使用されるテクスチャに影響が出ないようにするために無効化する
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)

    // Clearing the array-buffer binding stops later client-array draws, such as
    // DynamicShaderImage's, from having their pointers read as offsets into this VBO.
    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
  }

}
