/*
 * Turns a crop made on screen into a new bitmap, and works out how large a bitmap the device can
 * handle. Crop and image rects arrive in view pixels, and `scale` is view pixels per bitmap pixel,
 * so bitmap coordinates are `(crop edge - image edge) / scale`. `cropX` only converts, clamps and
 * cuts. `crop` runs `cropExecute` on the IO dispatcher, which optionally downsizes, then rotates
 * or flips, then snaps `params.cropRect` to the image before cutting. Both cutting paths use
 * `matchCropSize` to pull the region back inside the bitmap, and both return null when
 * `Bitmap.createBitmap` rejects the region.
 */
package photos.eyeq.xcrop.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.WindowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import photos.eyeq.crop.ktx.round as roundRect
import photos.eyeq.crop.model.SizeKtx
import photos.eyeq.xcrop.model.CropParams

object BitmapUtils {

    private const val TAG = "BitmapUtils"

    suspend fun cropX(
        bitmap: Bitmap,
        imageRect: RectF,
        scale: Float,
        cropRect: RectF
    ): Bitmap? {
        // Declared outside the `run` block so the clamped values survive it and reach the
        // `withContext` call below.
        var cropX = 0
        var cropY = 0
        var cropW = 0
        var cropH = 0
        run {
            val imageI = Rect()
            val cropI = Rect()

            // Both rects are filled from the float rects by the imported extension, so the offsets
            // below come from the integer edges of `imageI` and `cropI`.
            imageI.roundRect(imageRect)
            cropI.roundRect(cropRect)

            // Example: image left 100, crop left 300 and scale 0.5 give an offset of (300 - 100) /
            // 0.5 = 400 bitmap pixels.
            cropX = ((cropI.left - imageI.left) / scale).roundToInt()
            cropY = ((cropI.top - imageI.top) / scale).roundToInt()

            // `toInt` truncates here, while `cropExecute` rounds; a 101-pixel view width at scale
            // 0.3 gives 336 here and 337 there.
            cropW = (cropI.width() / scale).toInt()
            cropH = (cropI.height() / scale).toInt()

            val cropOffset = Point()
            val cropSize = SizeKtx()

            cropOffset.set(cropX, cropY)
            cropSize.set(cropW, cropH)

            Log.i(TAG, "cropX: bitmap:${bitmap.width}x${bitmap.height}")

            Log.i(TAG, "cropX: scale:${scale}")
            Log.d(TAG, "cropX: imageRect:$imageRect")
            Log.d(TAG, "cropX: cropRect:$cropRect")
            Log.d(TAG, "cropX: imageRectI:${imageI}")
            Log.d(TAG, "cropX: cropRectI:${cropI}")

            matchCropSize(bitmap, cropOffset, cropSize)

            Log.d(TAG, "cropX: cropOffset:${cropOffset}")
            Log.d(TAG, "cropX: cropOffset:${cropSize}")

            cropX = cropOffset.x
            cropY = cropOffset.y
            cropW = cropSize.width
            cropH = cropSize.height

            return@run
        }

        // Only the pixel copy runs on the IO dispatcher; the conversion above runs on the caller's
        // dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                val result = Bitmap.createBitmap(
                    bitmap,
                    cropX,
                    cropY,
                    cropW,
                    cropH
                )
                result
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "cropX Exception: ", e)
                null
            }
        }
    }

    /**
     * Changes offset and size in place. The size is first capped at the bitmap dimension; if the
     * region then overruns an edge, the origin moves back by the overshoot: offset 90, width 20
     * and bitmap 100 give a total of 110, so the origin becomes 80. The origin only moves if it
     * stays non-negative.
     */
    private fun matchCropSize(bitmap: Bitmap, offset: Point, size: SizeKtx) {
        if (size.width > bitmap.width) {
            size.width = bitmap.width
        }
        if (size.height > bitmap.height) {
            size.height = bitmap.height
        }

        val xTotal = offset.x + size.width
        val yTotal = offset.y + size.height

        Log.d(
            TAG,
            "cropX: x -> offset:${offset.x} width:${size.width} total:$xTotal vs ${bitmap.width}"
        )
        Log.d(
            TAG,
            "cropX: y -> offset:${offset.y} height:${size.height} total: $yTotal vs ${bitmap.height}"
        )

        if (xTotal > bitmap.width) {
            val newStartX = xTotal - bitmap.width
            // If the shift would make the origin negative, the offset is kept and the region still
            // overruns, so the later `createBitmap` call fails.
            if (offset.x - newStartX >= 0) {
                offset.x = offset.x - newStartX
            }
        }

        if (yTotal > bitmap.height) {
            val newStartY = yTotal - bitmap.height
            if (offset.y - newStartY >= 0) {
                offset.y = offset.y - newStartY
            }
        }
    }

    /**
     * Returns null when the region cannot be cut. The input bitmap is never recycled, but it can
     * be returned as is.
     */
    suspend fun crop(bitmap: Bitmap, cropParams: CropParams): Bitmap? {
        return withContext(Dispatchers.IO) {
            cropExecute(
                bitmap,
                cropParams
            )
        }
    }

    private fun cropExecute(
        bitmap: Bitmap,
        params: CropParams
    ): Bitmap? {
        val startTime = SystemClock.uptimeMillis()
        val cropRect = params.cropRect
        val imageRect = params.imageRect
        // Starts as view pixels per bitmap pixel and is divided by the resize factor, so later
        // offsets index into the resized bitmap.
        var resultScale: Float = params.scale
        val rotateAngle = params.angle
        val flipHorizontal = params.flipHorizontal
        val flipVertical = params.flipVertical
        var resultBitmap = bitmap

        Log.d(TAG, "cropExecute: scale:${resultScale} crop:${cropRect} image:${imageRect}")

        // maybe resize (output sizing)
        if (params.maxSizeX > 0 && params.maxSizeY > 0) {
            Log.d(TAG, "cropExecute: resize x: ${params.maxSizeX} y: ${params.maxSizeY}")

            val cropWidth = cropRect.width() / resultScale
            val cropHeight = cropRect.height() / resultScale

            if (cropWidth > params.maxSizeX || cropHeight > params.maxSizeY) {

                // Taking the smaller ratio keeps the aspect ratio within both limits. A 4000x3000
                // crop with limits 2000x2000 gives 0.5 and 0.667, so 0.5. resultScale is divided by
                // this factor for the offsets below.
                val widthScale = params.maxSizeX / cropWidth
                val heightScale = params.maxSizeY / cropHeight

                val scale = minOf(widthScale, heightScale)
                resultScale = resultScale / scale

                // The whole bitmap is scaled, not just the crop, so the crop offsets stay relative
                // to the same image; filtering is off.
                val resizedBitmap = Bitmap.createScaledBitmap(
                    resultBitmap,
                    (scale * resultBitmap.width).roundToInt(),
                    (scale * resultBitmap.height).roundToInt(),
                    false
                )

                resultBitmap = resizedBitmap
            }
        }

        // maybe rotate
        if (rotateAngle != 0f || flipHorizontal || flipVertical) {
            Log.d(TAG, "cropExecute: rotate to ${params.angle}")
            val matrix = Matrix()
            val px = (bitmap.width) / 2f
            val py = (bitmap.height) / 2f

            if (rotateAngle != 0f) {
                // With exactly one flip the mirror reverses the sense of rotation, so the angle is
                // negated to keep the visual result; with both or neither flipped, the angle is
                // used as given.
                if (flipHorizontal != flipVertical) {
                    // -angle to fix Flip
                    matrix.setRotate(-rotateAngle, px, py)
                } else {
                    matrix.setRotate(rotateAngle, px, py)
                }
            }

            var scaleX = 1f
            var scaleY = 1f
            if (flipHorizontal) {
                scaleX = -1f
            }
            if (flipVertical) {
                scaleY = -1f
            }

            if (scaleX != 1f || scaleY != 1f) {
                // `postScale` applies the mirror after the rotation, about the same pivot.
                matrix.postScale(scaleX, scaleY, px, py)
            }

            // A matrix `createBitmap` sizes its output to the transformed bounds, so a 90-degree
            // turn swaps width and height.
            val rotatedBitmap = Bitmap.createBitmap(
                resultBitmap,
                0,
                0,
                resultBitmap.width,
                resultBitmap.height,
                matrix,
                true
            )

            // Only an intermediate bitmap made here is recycled; the caller's input is left alone.
            if (resultBitmap != bitmap) {
                resultBitmap.recycle()
            }

            resultBitmap = rotatedBitmap
        }

        // Runs before the offsets are computed so the snapped edges count. It changes the caller's
        // `CropParams`, so any later use of `cropRect` sees the snapped values.
        fixCropSize(params)

        // These are computed after rotation and resizing, so they index into resultBitmap, not the
        // input, and are pulled back inside it as cropX does.
        val cropOffset = Point(
            ((cropRect.left - imageRect.left) / resultScale).roundToInt(),
            ((cropRect.top - imageRect.top) / resultScale).roundToInt()
        )
        val cropSize = SizeKtx(
            (cropRect.width() / resultScale).roundToInt(),
            (cropRect.height() / resultScale).roundToInt()
        )
        matchCropSize(resultBitmap, cropOffset, cropSize)
        val offsetX = cropOffset.x
        val offsetY = cropOffset.y
        val (width, height) = cropSize

        Log.d(
            TAG,
            "cropExecute: offsetX:${offsetX} offsetY:${offsetY} width:$width x $height"
        )

        // Takes the bitmap-space size so its tolerance grows with the output size.
        val shouldCrop = shouldCrop(params, width, height)
        // Rounded offsets can still be negative when `matchCropSize` cannot shift them; that case
        // returns null without cropping.
        return if (offsetX >= 0 && offsetY >= 0 && width >= 0 && height >= 0) {
            // When no crop is needed, the result is the resized or rotated bitmap, or the input
            // object itself if neither step ran.
            if (shouldCrop) {
                try {
                    val result = Bitmap.createBitmap(resultBitmap, offsetX, offsetY, width, height)

                    if (resultBitmap != bitmap) {
                        resultBitmap.recycle()
                    }

                    resultBitmap = result
                } catch (e: Exception) {
                    Log.e(TAG, "cropExecute Exception: ", e)
                    return null
                }
            }

            val duration = SystemClock.uptimeMillis() - startTime

            Log.d(TAG, "cropExecute: shouldCrop: ${shouldCrop}")
            Log.d(TAG, "cropExecute: original: ${bitmap.width}x${bitmap.height}")
            Log.d(TAG, "cropExecute: result  : ${resultBitmap.width}x${resultBitmap.height}")
            Log.d(TAG, "cropExecute: cropped in: ${duration}")

            resultBitmap
        } else {
            Log.e(TAG, "cropExecute Exception: CAN NOT CROP")
            null
        }
    }

    /**
     * Changes params.cropRect in place. Crop edges within 4 view pixels of the image edge snap to
     * it, and a left or top before the image's is clamped to it. The rects are not rounded: at a
     * scale of 0.26 a whole view pixel is about 4 bitmap pixels.
     */
    private fun fixCropSize(params: CropParams) {
        val imageRect = params.imageRect
        val cropRect = params.cropRect

        val dLeft = abs(cropRect.left - imageRect.left)
        val dTop = abs(cropRect.top - imageRect.top)
        val dRight = abs(cropRect.right - imageRect.right)
        val dBottom = abs(cropRect.bottom - imageRect.bottom)
        if (dLeft < 4f) {
            cropRect.left = imageRect.left
        }

        if (dTop < 4f) {
            cropRect.top = imageRect.top
        }

        if (dRight < 4f) {
            cropRect.right = imageRect.right
        }

        if (dBottom < 4f) {
            cropRect.bottom = imageRect.bottom
        }

        if (cropRect.left < imageRect.left) {
            cropRect.left = imageRect.left
        }
        if (cropRect.top < imageRect.top) {
            cropRect.top = imageRect.top
        }
    }

    private fun shouldCrop(
        params: CropParams,
        width: Int, height: Int
    ): Boolean {
        val maxSize = max(width, height)
        // One extra pixel of tolerance per started thousand: a 4000x3000 crop gives round(4.0) + 1
        // = 5, and a 300x200 crop gives 0 + 1 = 1.
        val sensePx = (maxSize / 1000f).roundToInt() + 1

        val maxSizeX = params.maxSizeX
        val maxSizeY = params.maxSizeY
        val cropRect = params.cropRect
        val imageRect = params.imageRect
        val rotateAngle = params.angle
        val resize = maxSizeX > 0 && maxSizeY > 0
        val crop1 = abs(cropRect.left - imageRect.left) > sensePx
        val crop2 = abs(cropRect.top - imageRect.top) > sensePx
        val crop3 = abs(cropRect.right - imageRect.right) > sensePx
        val crop4 = abs(cropRect.bottom - imageRect.bottom) > sensePx

        // True when a resize is requested, when any crop edge differs from the image edge by more
        // than `sensePx`, or when the angle is non-zero.
        return !(!resize
                && !crop1
                && !crop2
                && !crop4
                && !crop3
                && rotateAngle == 0f)
    }

    /**
     * Returns a side length in pixels: the screen diagonal, capped by canvas and GL texture limits
     * when those report positive values.
     */
    fun calculateMaxBitmapSize(context: Context): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val windowOptions = wm.windowSize()
        val windowWidth = windowOptions.width
        val windowHeight = windowOptions.height
        // Example: a 1080x2400 window gives sqrt(1166400 + 5760000), about 2631.8, truncated to
        // 2631.
        var maxBitmapSize = kotlin.math.sqrt(
            windowWidth.toDouble().pow(2.0) + windowHeight.toDouble().pow(2.0)
        ).toInt()

        val canvas = Canvas()
        // The smaller of the two canvas limits is used, so the result fits in both directions.
        val maxBitmapCanvas = canvas.maximumBitmapWidth
            .coerceAtMost(canvas.maximumBitmapHeight)
        if (maxBitmapCanvas > 0) {
            maxBitmapSize = maxBitmapSize.coerceAtMost(maxBitmapCanvas)
        }

        // A value of zero or below from `getTextureMaxSize` is treated as unknown and ignored.
        val maxBitmapGl = EglUtils.getTextureMaxSize()
        if (maxBitmapGl > 0) {
            maxBitmapSize = maxBitmapSize.coerceAtMost(maxBitmapGl)
        }

        Log.d("BitmapLoadUtils", "maxBitmapSize: $maxBitmapSize")
        return maxBitmapSize
    }

    /**
     * On API level R and above, the size is read from the maximum window metrics; below that, from
     * the display's real size.
     */
    private fun WindowManager.windowSize(includeNavigationBar: Boolean = true) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindowSizeNewApi(includeNavigationBar)
        } else {
            getWindowSizeLegacy()
        }

    private fun WindowManager.getWindowSizeNewApi(includeNavigationBar: Boolean): Size {
        val bound = maximumWindowMetrics.bounds
        // The bounds already cover the system bars, so the height is used as is.
        return Size(bound.width(), bound.height())
    }

    @Suppress("DEPRECATION")
    private fun WindowManager.getWindowSizeLegacy(): Size {
        val size = Point()
        // `getRealSize` reports the full display, including areas used by system decorations.
        defaultDisplay.getRealSize(size)
        return Size(size.x, size.y)
    }
}
