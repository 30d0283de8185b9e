/*
 * Bitmap sizing helpers: resize fits a bitmap into a box using the object's single Matrix, reset
 * on every call, and fitMegaPixels shrinks a bitmap to a pixel budget on ioDispatcher.
 */
package io.prirolor.dynamic.ktx

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.util.Log
import android.util.Size
import io.prirolor.dynamic.core.ioDispatcher
import kotlin.math.sqrt
import kotlinx.coroutines.withContext
import photos.eyeq.dynamic.ktx.capacity

object BitmapKtx {
    private val matrix = Matrix()

    fun resize(original: Bitmap, size: Size): Bitmap {
        if (size.capacity() > original.allocationByteCount) {
            return Bitmap.createBitmap(original)
        }

        matrix.reset()
        // CENTER keeps the aspect ratio: 4000x3000 into a 1000x1000 box scales by 0.25 and yields
        // a filtered 1000x750 bitmap.
        matrix.setRectToRect(
            RectF(0f, 0f, original.width * 1f, original.height * 1f),
            RectF(0f, 0f, size.width * 1f, size.height * 1f),
            Matrix.ScaleToFit.CENTER
        )
        return Bitmap.createBitmap(
            original,
            0,
            0,
            original.width,
            original.height,
            matrix,
            true
        )
    }

    fun copy(original: Bitmap): Bitmap {
        return Bitmap.createBitmap(original.width, original.height, Bitmap.Config.ARGB_8888)
    }

    suspend fun fitMegaPixels(
        original: Bitmap,
        megaPixels: Float,
        recycle: Boolean = true,
    ): Bitmap {
        return withContext(ioDispatcher) {
            val width = original.width
            val height = original.height
            val originalPixels = (width * height).toDouble()
            val targetPixels = megaPixels * 1e6
            if (originalPixels <= targetPixels) return@withContext original
            // Scaling both sides by sqrt(target/original) scales the area by target/original:
            // 4000x3000 at 3 MP gives a ratio of 0.5 and 2000x1500, with sides truncated toward
            // zero.
            val ratio = sqrt(targetPixels / originalPixels)
            val newWidth = (width * ratio).toInt()
            val newHeight = (height * ratio).toInt()

            Log.d(TAG, "fitMegaPixels: $width x $height")
            Log.d(TAG, "fitMegaPixels: $newWidth x $newHeight")
            // The original is recycled only when a new bitmap was made and recycle is true, so
            // callers must not reuse it afterwards.
            return@withContext Bitmap.createScaledBitmap(original, newWidth, newHeight, true).also {
                if (recycle) original.recycle()
            }
        }
    }

    fun isSmaller(original: Bitmap, megaPixels: Float): Boolean {
        // An image of exactly the budget counts as not smaller, so isBigger is true for it,
        // although fitMegaPixels returns it unchanged.
        return original.run { width * height < megaPixels * 1e6 }
    }

    fun isBigger(original: Bitmap, megaPixels: Float): Boolean {
        return !isSmaller(original, megaPixels)
    }

    private const val TAG = "BitmapKtx"
}
