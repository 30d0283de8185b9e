/*
 * Converts bitmaps or RGBA byte buffers into model input, and blends one bitmap over another with
 * a chosen opacity. The input is three floats per pixel in red, green, blue order, each channel
 * divided by 255, stored in direct buffers in native byte order. Most converters accept only 256 x
 * 256 images. Those that fill the buffer with relative puts rewind it before returning, so readers
 * start at position 0. Alpha is never copied into the model input.
 */
package photos.eyeq.dynamic.utils.trash

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.roundToInt

private class BitmapUtils {

  companion object {
    /**
     * Floats written per pixel to the model input.
     */
    private const val RGB = 3
    /**
     * Bytes per pixel in the RGBA buffer read by adjustPixelsBufferKotlin.
     */
    private const val RGBA = 4

    private const val FLOAT_SIZE = 4

    /**
     * 65,536 pixels, the only image size the size-checked converters accept.
     */
    private const val IMAGE_SIZE = 256 * 256
  }

  /**
   * The model input is not a simple [cameraBitmap], we need to convert it to Float buffer
   */
  private fun bitmapToInputV3(cameraBitmap: Bitmap): FloatBuffer {

    val bitmap = cameraBitmap
    val width = bitmap.width
    val height = bitmap.height
    val size = width * height
    val pixels = IntArray(size)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    // Three channels times four bytes per pixel: a 256 x 256 bitmap needs 786,432 bytes.
    val byteBuffer = ByteBuffer.allocateDirect(RGB * FLOAT_SIZE * pixels.size)
    val inputMLData = byteBuffer.order(ByteOrder.nativeOrder()).asFloatBuffer()

    // Always equals pixelIndex. The puts use absolute indices, so the buffer position stays at 0
    // and no rewind is needed.
    var pixel = 0
    for (pixelIndex in pixels.indices) {
      val colorInt = pixels[pixelIndex]

      // For a colour of 0xFF804020, red is 0x80 = 128, which gives 0.50196.
      inputMLData.put(pixel * RGB, Color.red(colorInt) / 255f)
      inputMLData.put(pixel * RGB + 1, Color.green(colorInt) / 255f)
      inputMLData.put(pixel * RGB + 2, Color.blue(colorInt)  / 255f)
      pixel++
    }
    return inputMLData

  }

  /**
   * Draws [overlay] over [source], [alpha] is value between 0 - 1 applied to the overlay
   */
  fun blendBitmap(source: Bitmap, overlay: Bitmap, alpha: Float): Bitmap {
    // NaN also fails this range test, so it throws too.
    if (alpha !in 0f..1f) {
      throw RuntimeException("Alpha channel must be in range 0..1")
    }

    // The result takes the larger width and the larger height. Both bitmaps are drawn at the
    // top-left corner, so any area neither one covers stays transparent.
    val result = Bitmap.createBitmap(source.width.coerceAtLeast(overlay.width), source.height.coerceAtLeast(overlay.height), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    canvas.drawBitmap(source, 0f, 0f, null)

    val paint = Paint()
    // Maps 0..1 to Paint's 0..255 range: 0.5 gives 127.5, which rounds to 128.
    paint.alpha = (alpha * 255).roundToInt()
    canvas.drawBitmap(overlay, 0f, 0f, paint)
    return result
  }

  private fun bitmapToInput2(inputBitmap: Bitmap): ByteBuffer {
    val t0 = System.currentTimeMillis()
    val modelInputSize = RGB * FLOAT_SIZE * IMAGE_SIZE
    val w = inputBitmap.width
    val h = inputBitmap.height

    // Any other size is rejected before memory is allocated.
    if (h != 256 || w != 256)
      throw RuntimeException("Input bitmap must be fixed size 256 x 256 actual size is $w x $h")

    val pixels = IntArray(w * h)
    inputBitmap.getPixels(pixels, 0, w, 0, 0, w, h)

    val mInputBuffer = ByteBuffer.allocateDirect(modelInputSize).order(ByteOrder.nativeOrder())

    mInputBuffer.rewind()

    mInputBuffer.rewind()

    Log.d("DynamicProcessor", "bitmapToInput3: ${System.currentTimeMillis() - t0}")

    return mInputBuffer
  }

  /**
   * Convert Bitmap to ByteBuffer for faster processing
   */
  private fun bitmapToInputKotlin(inputBitmap: Bitmap): ByteBuffer {
    val t0 = System.currentTimeMillis()
    val modelInputSize = RGB * FLOAT_SIZE * IMAGE_SIZE
    val w = inputBitmap.width
    val h = inputBitmap.height

    if (h != 256 || w != 256)
      throw RuntimeException("Input bitmap must be fixed size 256 x 256 actual size is $w x $h")

    val pixels = IntArray(w * h)
    inputBitmap.getPixels(pixels, 0, w, 0, 0, w, h)

    // Holds 786,432 bytes, three floats for each of the 65,536 pixels.
    val mInputBuffer = ByteBuffer.allocateDirect(modelInputSize).order(ByteOrder.nativeOrder())
    mInputBuffer.rewind()
    for (c in pixels) {
      // Shifting and masking pick out red, green and blue from the ARGB int. The top alpha byte is
      // dropped.
      mInputBuffer.putFloat((c shr 16 and 0xFF) / 255.0f)
      mInputBuffer.putFloat((c shr 8 and 0xFF) / 255.0f)
      mInputBuffer.putFloat((c and 0xFF) / 255.0f)
    }
    Log.d("DynamicProcessor", "bitmapToInputKotlin: ${System.currentTimeMillis() - t0}")
    // putFloat advanced the position to the end. Without this rewind a reader would see no
    // remaining data.
    mInputBuffer.rewind()

    return mInputBuffer
  }

  /**
   * The model input is not a simple [inputBuffer], we need to convert it to Float buffer
   */
  private fun adjustPixelsBufferKotlin(inputBuffer: ByteBuffer): FloatBuffer {
    val modelInputSize = RGB * FLOAT_SIZE * IMAGE_SIZE
    // Capacity counts bytes, so it must be 65,536 pixels times 4 = 262,144. Reads use absolute
    // indices, so the input's position does not matter.
    val pixelsCount = inputBuffer.capacity()

    if (pixelsCount != IMAGE_SIZE * RGBA)
      throw RuntimeException("Buffer must be with size 256 x 256 x 4 (RGBA)")

    val mInputBuffer = ByteBuffer.allocateDirect(modelInputSize).order(ByteOrder.nativeOrder()).asFloatBuffer()
    mInputBuffer.rewind()

    for (i in 0 until IMAGE_SIZE) {
      val index = i * 4
      // toUByte keeps bytes of 128 and above positive: byte -1 becomes 255, which gives 1.0f. The
      // alpha byte at index + 3 is skipped.
      val r = inputBuffer.get(index).toUByte()
      val g = inputBuffer.get(index + 1).toUByte()
      val b = inputBuffer.get(index + 2).toUByte()

      mInputBuffer.put(r.toFloat() / 255f)
      mInputBuffer.put(g.toFloat() / 255f)
      mInputBuffer.put(b.toFloat() / 255f)
    }
    // The relative puts moved the position to the end, and this rewind resets it to 0 for the
    // caller.
    mInputBuffer.rewind()

    return mInputBuffer
  }

}
