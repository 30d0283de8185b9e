/*
 * An image view that keeps a crop rectangle in view coordinates and keeps the transformed image
 * covering it while the user scales, rotates and changes the aspect ratio. onImageLaidOut fits the
 * crop rect to the view for the target ratio, centers the image to cover it, and derives the scale
 * bounds that postScale, zoom and zoomIn/zoomOut enforce. After a move, wrapImage either shifts
 * the image back or grows it until it covers the crop rect, animated through a posted runnable or
 * at once. crop() settles the image synchronously, then hands copies of the current geometry to
 * BitmapUtils.
 */
package photos.eyeq.xcrop.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.util.SizeF
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import photos.eyeq.xcrop.callback.CropBoundsChangeListener
import photos.eyeq.xcrop.ktx.copyFrom
import photos.eyeq.xcrop.ktx.readCorners
import photos.eyeq.xcrop.ktx.readSides
import photos.eyeq.xcrop.ktx.trapFrom
import photos.eyeq.xcrop.model.CropParams
import photos.eyeq.xcrop.util.BitmapUtils
import photos.eyeq.xcrop.view.anim.WrapCropBoundsRunnable
import photos.eyeq.xcrop.view.anim.ZoomImageToPosition

private const val TAG = "ImageViewCrop"

open class ImageViewCrop constructor(context: Context, attrs: AttributeSet? = null) :
    ImageViewTransform(context, attrs) {

    companion object {
        /**
         * Sentinel ratio meaning "use the drawable's own width/height"; onImageLaidOut and
         * setAspectRatio replace it with that ratio.
         */
        const val IMAGE_ASPECT_RATIO = 0F
        const val DEFAULT_MAX_SCALE_MULTIPLIER = 10F
        private const val WRAP_ANIM_DURATION: Long = 500
    }

    /**
     * Crop bounds in view coordinates; every wrap, zoom and rotate pivot is taken from this rect.
     */
    internal val cropRect = RectF()

    /**
     * Scratch buffers reused across calls so that layout and gestures allocate nothing; their
     * contents are only valid until the next method that writes them.
     */
    private val imageRect = RectF()
    private val currentImageSides = FloatArray(2)
    private val tempMatrix = Matrix()
    private val tempCorners = FloatArray(8)
    private val tempCropRect = RectF()

    private val unRotatedImageCorners = FloatArray(8) // Temp array
    private val unRotatedCropCorners = FloatArray(8) // Temp array
    private val unRotatedImageRect = RectF()
    private val unRotatedCropRect = RectF()

    /**
     * Shared return buffer of calculateImageIndents; the caller must read it before the next call
     * overwrites it.
     */
    private val indents = FloatArray(4)

    /**
     * Passed unchanged into CropParams; 0 unless set through setMaxResultImageSize*.
     */
    private var resultMaxSizeX = 0
    private var resultMaxSizeY = 0

    // Set when the aspect ratio changed, so the next setCropRect also scales the image to the crop
    private var isScaleToCrop = false

    private var maxScaleMultiplier = DEFAULT_MAX_SCALE_MULTIPLIER

    /**
     * Kept so cancelAllAnimations can remove a still-pending post.
     */
    private var wrapImageRunnable: Runnable? = null
    private var zoomImageRunnable: Runnable? = null

    private var targetAspectRatio = 0F

    private var initialScale = 0F

    protected var maxScale = 0F
        private set

    protected var minScale = 0F
        private set

    private var wrapAnimDuration: Long = WRAP_ANIM_DURATION

    private var callback: CropBoundsChangeListener? = null

    /**
     * Rebuilds the crop rect, the image placement and the scale bounds from scratch, so any
     * earlier pan, zoom or rotation is discarded.
     */
    override fun onImageLaidOut() {
        super.onImageLaidOut()

        val drawable = drawable ?: return

        val iWidth = drawable.intrinsicWidth.toFloat()
        val iHeight = drawable.intrinsicHeight.toFloat()

        // Resolves the sentinel to the drawable's ratio, e.g. 4000x3000 gives 1.333.
        if (targetAspectRatio == IMAGE_ASPECT_RATIO) {
            targetAspectRatio = iWidth / iHeight
        }

        Log.d(TAG, "initRect: viewWidth:${thisWidth} viewHeight:${thisHeight}")
        Log.d(
            TAG,
            "initRect: iWidth:${iWidth} iHeight:${iHeight} aspectRatio:${targetAspectRatio}"
        )


        // Tries a full-width crop first. Example: view 1080x1920 at ratio 4/3 gives height 810,
        // which fits, so the else branch yields crop (0, 555, 1080, 1365).
        val height: Int = (thisWidth / targetAspectRatio).toInt()


        Log.d(TAG, "onImageLaidOut: height:${height}")

        // The full-width crop is taller than the view, so the crop takes the full height and is
        // centered horizontally instead.
        if (height > thisHeight) { // it's possible that image can be wider than will be
            Log.d(TAG, "onImageLaidOut: height based")

            val width: Int = (thisHeight * targetAspectRatio).toInt()

            val widthDiff = (thisWidth - width) / 2

            Log.d(TAG, "onImageLaidOut: width:${width} widthDiff:${widthDiff}")

            cropRect.set(
                widthDiff * 1f,
                0 * 1f,
                (width + widthDiff) * 1f,
                (thisHeight * 1f)
            )
        } else { // it's possible that image can be higher than will be
            Log.d("MatrixView", "initRect: width based")
            val heightDiff = (thisHeight - height) / 2

            Log.d(TAG, "onImageLaidOut: heightDiff:${heightDiff}")

            cropRect.set(
                0 * 1f,
                heightDiff * 1f,
                (thisWidth * 1f),
                (height + heightDiff).toFloat()
            )

        }

        setupInitialImagePosition(iWidth, iHeight)

        calculateImageScaleBounds(iWidth, iHeight)

        callback?.onCropAspectRatioChanged(targetAspectRatio)

        transformImageListener?.onScale(currentScale)
        transformImageListener?.onRotate(currentAngle)

        // Captured only on the first layout; later resets keep the first value.
        if (initialScale == 0f) {
            initialScale = currentScale
        }

        Log.i(TAG, "onImageLaidOut: $currentScale")
    }

    /**
     * Scales by the larger of the two ratios so the image covers the crop rect on both axes, then
     * centers it. Example: crop 1080x810 at top 555 with a 4000x2000 bitmap gives scales 0.27 and
     * 0.405; using 0.405 makes the image 1620 wide, so tw = -270 and th = 555.
     */
    private fun setupInitialImagePosition(bitmapWidth: Float, bitmapHeight: Float) {
        Log.d(TAG, "setupInitialImagePosition: ${bitmapWidth} x ${bitmapHeight}")

        val cropRectWidth  = cropRect.width()
        val cropRectHeight = cropRect.height()

        val widthScale = cropRect.width() / bitmapWidth
        val heightScale = cropRect.height() / bitmapHeight
        val initialMinScale = max(widthScale, heightScale)

        Log.d(
            TAG,
            "setupInitialImagePosition: widthScale:${widthScale} heightScale:${heightScale}" +
                    " initialMinScale:${initialMinScale}"
        )

        // center the image within the cropRect
        val tw = (cropRectWidth - bitmapWidth  * initialMinScale) / 2.0f + cropRect.left
        val th = (cropRectHeight - bitmapHeight * initialMinScale) / 2.0f + cropRect.top

        //reset matrix each time while scaling/translating
        currentImageMatrix.reset()

        currentImageMatrix.postScale(initialMinScale, initialMinScale)
        currentImageMatrix.postTranslate(tw, th)

        imageMatrix = currentImageMatrix
    }


    /**
     * Calculates the image scale bounds for the current crop rect.
     * MinScale is the smallest ratio between the crop rect sides and the image sides,
     * maxScale is minScale multiplied by maxScaleMultiplier.
     *
     * @param currentImageWidth - image width
     * @param currentImageHeight - image height
     */
    private fun calculateImageScaleBounds(currentImageWidth: Float, currentImageHeight: Float) {

        // Each crop side is divided by each image side, and the smallest of the four ratios
        // becomes minScale. Example: crop 1080x810 and image 4000x2000 give 0.2025, 0.27, 0.54 and
        // 0.405, so minScale is 0.2025 and maxScale is 2.025 with the default multiplier.
        val heightScale = cropRect.height() / currentImageWidth
        val widthScale = cropRect.width() / currentImageWidth
        val minWidthScale = cropRect.width() / currentImageHeight
        val minHeightScale = cropRect.height() / currentImageHeight

        val widthHeight = min(widthScale, heightScale)
        val minHeightWidth = min(minHeightScale, minWidthScale)
        minScale = min(widthHeight, minHeightWidth)
        maxScale = maxScaleMultiplier * minScale

        Log.d(
            TAG, "calculateImageScaleBounds: ${currentImageWidth} x ${currentImageHeight}" +
                    " minScale:${minScale} maxScale:${maxScale}"
        )
    }

    /**
     * Sets the crop bounds from the given rect, minus the view padding.
     * The target aspect ratio is taken from the rect.
     *
     * @param rect - crop bounds in view coordinates
     */
    fun setCropRect(rect: RectF) {
        // The ratio is taken before the padding is subtracted.
        targetAspectRatio = rect.width() / rect.height()


        val left = rect.left - paddingLeft
        val top = rect.top - paddingTop
        val right = rect.right - paddingRight
        val bottom = rect.bottom - paddingBottom

        cropRect.set(left, top, right, bottom)

        // The bounds must be recomputed before wrapping, because wrapImage's zoomIn and
        // scaleToCrop's follow-up wrap are limited by the new maxScale.
        calculateImageScaleBounds()

        // After a ratio change, the image first covers the new rect at once and is then shrunk
        // toward it. Otherwise the correction is animated.
        if (isScaleToCrop) {
            wrapImage(false)
            scaleToCrop()
        } else {
            wrapImage(true)
        }
    }



    private fun calculateImageScaleBounds() {
        val drawable = this.drawable ?: return
        calculateImageScaleBounds(
            drawable.intrinsicWidth.toFloat(),
            drawable.intrinsicHeight.toFloat()
        )
    }

    // Moves and scales the image back so that it covers the crop bounds,
    // either animated or immediately.
    fun wrapImage(animate: Boolean) {
        // Nothing is done when there is no bitmap yet or the image already covers the crop.
        val isInBounds = isImageWrapCropBounds()
        Log.d(TAG, "wrapImage: animate:${animate} isInBounds:${isInBounds}")

        if (isBitmapReady().not()) return
        if (isInBounds) return

        val currentX = currentImageCenter[0]
        val currentY = currentImageCenter[1]
        // The scale is captured before any translation so that deltaScale and the animation start
        // from the same value.
        val currentScale = currentScale


        var deltaX = cropRect.centerX() - currentX
        var deltaY = cropRect.centerY() - currentY
        var deltaScale = 0F

        // Trial move: shifts a copy of the corners so the image center lands on the crop center,
        // and tests whether that alone would cover the crop.
        tempMatrix.reset()
        tempMatrix.setTranslate(deltaX, deltaY)

        tempCorners.copyFrom(currentImageCorners)

        tempMatrix.mapPoints(tempCorners)

        val isImageWrapCropBounds = checkImageWrapCropBounds(tempCorners)

        Log.d(TAG, "wrapImage: isImageWrapCropBounds:${isImageWrapCropBounds}")

        // Translation is enough, so the smaller shift from the indents replaces the
        // center-to-center move.
        if (isImageWrapCropBounds) {
            val imageIndents = calculateImageIndents()
            deltaX = -(imageIndents[0] + imageIndents[2])
            deltaY = -(imageIndents[1] + imageIndents[3])
        } else {
            // Not coverable by moving, so the needed scale is computed. The crop rect rotated by
            // the image angle gives the bounding box that the image sides must reach.
            tempCropRect.set(cropRect)

            tempMatrix.reset()
            tempMatrix.setRotate(currentAngle)

            tempMatrix.mapRect(tempCropRect)
            currentImageSides.readSides(currentImageCorners)

            deltaScale = max(
                tempCropRect.width() / currentImageSides[0],
                tempCropRect.height() / currentImageSides[1]
            )
            // Turns the ratio into an additive step. Example: ratio 1.25 at scale 2 gives
            // deltaScale 0.5, for a target of 2.5.
            deltaScale = deltaScale * currentScale - currentScale

        }

        if (animate) {
            wrapImageRunnable = WrapCropBoundsRunnable(
                this, wrapAnimDuration, currentX, currentY, deltaX, deltaY,
                currentScale, deltaScale, isImageWrapCropBounds
            )

            post(wrapImageRunnable)
        } else {
            // The immediate path centers the image first and then scales about the crop center;
            // zoomIn ignores the step if the target passes maxScale.
            postTranslate(deltaX, deltaY)

            if (!isImageWrapCropBounds) {
                zoomIn(currentScale + deltaScale, cropRect.centerX(), cropRect.centerY())
            }
        }
    }


    /**
     * Rotates the image corners and the crop corners by -angle so the image sides are
     * axis-aligned. Containment is then a plain rect test on the rects built by trapFrom.
     */
    private fun checkImageWrapCropBounds(imageCorners: FloatArray): Boolean {
        tempMatrix.reset()
        tempMatrix.setRotate(-currentAngle)

        unRotatedImageCorners.copyFrom(imageCorners)

        unRotatedCropCorners.readCorners(cropRect)

        tempMatrix.mapPoints(unRotatedImageCorners)
        tempMatrix.mapPoints(unRotatedCropCorners)

        unRotatedImageRect.trapFrom(unRotatedImageCorners)
        unRotatedCropRect.trapFrom(unRotatedCropCorners)

        return unRotatedImageRect.contains(unRotatedCropRect)
    }


    /**
     * In the image's unrotated frame, keeps only the gaps where the image edge sits inside the
     * crop: a positive left/top gap or a negative right/bottom gap, with 0 otherwise. The buffer
     * is read as two points and rotated back by currentAngle so that it holds view-space offsets.
     * Example: at angle 0, an image left edge at 110 against a crop left edge at 100 gives
     * indents[0] = 10, and wrapImage then moves the image by -10.
     */
    private fun calculateImageIndents(): FloatArray {
        tempMatrix.reset()
        tempMatrix.setRotate(-currentAngle)

        unRotatedImageCorners.copyFrom(currentImageCorners)
        unRotatedCropCorners.readCorners(cropRect)

        tempMatrix.mapPoints(unRotatedImageCorners)
        tempMatrix.mapPoints(unRotatedCropCorners)

        unRotatedImageRect.trapFrom(unRotatedImageCorners)
        unRotatedCropRect.trapFrom(unRotatedCropCorners)

        val deltaLeft = unRotatedImageRect.left - unRotatedCropRect.left
        val deltaTop = unRotatedImageRect.top - unRotatedCropRect.top
        val deltaRight = unRotatedImageRect.right - unRotatedCropRect.right
        val deltaBottom = unRotatedImageRect.bottom - unRotatedCropRect.bottom
        indents[0] = if (deltaLeft > 0) deltaLeft else 0f
        indents[1] = if (deltaTop > 0) deltaTop else 0f
        indents[2] = if (deltaRight < 0) deltaRight else 0f
        indents[3] = if (deltaBottom < 0) deltaBottom else 0f

        tempMatrix.reset()
        tempMatrix.setRotate(currentAngle)
        tempMatrix.mapPoints(indents)

        return indents
    }

    /**
     * Fill factor in percent is the larger of the crop/image ratios. Example: crop 500x500 over an
     * 800x1000 image gives max(62.5, 50), rounded to 63, so the image is scaled by 0.63 about the
     * crop center.
     */
    private fun scaleToCrop() {
        imageRect.trapFrom(currentImageCorners)

        val relativeImageFillFactor = max(
            cropRect.width() * (100f / imageRect.width()),
            cropRect.height() * (100f / imageRect.height())
        ).roundToInt()
        Log.d(TAG, "scaleToCrop: $relativeImageFillFactor")
        if (relativeImageFillFactor < 100) {
            val factor = 1f - (100f - relativeImageFillFactor) / 100f
            Log.w(TAG, "setCropRect: delta:$factor")
            // Calls super directly, bypassing the minScale/maxScale gate of the override.
            super.postScale(
                factor, cropRect.centerX(), cropRect.centerY()
            )

            imageRect.trapFrom(currentImageCorners)
            val imageRect = this.imageRect
            val image = "${imageRect.width()} x ${imageRect.height()}"
            Log.w(TAG, "setCropRect: imageRect:$imageRect image: $image")
        }

        // Clears the flag so the next setCropRect animates a wrap instead of rescaling.
        isScaleToCrop = false
        wrapImage(false)
    }


    suspend fun crop(): Bitmap? {
        val bitmap = viewBitmap ?: return null

        // Stops pending animations and settles the image at once, so the parameters describe a
        // frame that covers the crop.
        cancelAllAnimations()
        wrapImage(false)

        imageRect.trapFrom(currentImageCorners)
        // Copies, so the crop's fixes leave the view's frame as the user set it.
        val params = CropParams(
            cropRect = RectF(cropRect),
            imageRect = RectF(imageRect),
            scale = currentScale,
            angle = currentAngle,
            maxSizeX = resultMaxSizeX,
            maxSizeY = resultMaxSizeY,
            flipHorizontal = isFlipHorizontal,
            flipVertical = isFlipVertically
        )

        return BitmapUtils.crop(bitmap, params)
    }

    fun reset() {
        Log.i(TAG, "reset: ")
        // Resetting to the sentinel makes onImageLaidOut fall back to the image's own ratio.
        targetAspectRatio = 0F
        onImageLaidOut()
    }

    /**
     * Applies a scale step only when the result stays inside [minScale, maxScale]; a step of
     * exactly 1 does nothing. Example: at scale 2 with maxScale 3, a step of 1.6 would give 3.2
     * and is ignored.
     */
    override fun postScale(deltaScale: Float, px: Float, py: Float) {
        if (deltaScale > 1f && currentScale * deltaScale <= maxScale) {
            super.postScale(deltaScale, px, py)
        } else if (deltaScale < 1f && currentScale * deltaScale >= minScale) {
            super.postScale(deltaScale, px, py)
        }
    }

    fun zoom(deltaScale: Float) {
        imageRect.trapFrom(currentImageCorners)

        val imageRectBefore = SizeF(imageRect.width(), imageRect.height())

        val currentScale = currentScale

        Log.d(TAG, "zoom: delta:$deltaScale min:$minScale max:$maxScale")
        val newScale = currentScale * deltaScale

        val min = minScale
        val max = maxScale


        // Zooms about the crop center only when the new scale is in range, then re-wraps
        // synchronously after cancelling any animation that could fight it.
        if (max >= newScale && min <= newScale) {
            super.postScale(deltaScale, cropRect.centerX(), cropRect.centerY())

            cancelAllAnimations()
            wrapImage(false)
        }

        imageRect.trapFrom(currentImageCorners)

        Log.d(
            TAG, "zoom: imageRect before: " +
                    "${imageRectBefore.width} x ${imageRectBefore.height}" +
                    " after: ${imageRect.width()} ${imageRect.height()}"
        )

        Log.i(TAG, "zoom: delta:$deltaScale before:$currentScale after:${this.currentScale}")
    }


    fun setCropBoundsChangeListener(callback: CropBoundsChangeListener) {
        this.callback = callback
    }


    /**
     * Without a drawable, only the ratio is stored (possibly the sentinel) for the next layout.
     * Otherwise the sentinel is resolved and isScaleToCrop is set; the crop rect itself changes
     * only when setCropRect is next called.
     */
    fun setAspectRatio(aspectRatio: Float) {
        Log.i(TAG, "setAspectRatio: $aspectRatio")

        val drawable = drawable

        if (drawable == null) {
            targetAspectRatio = aspectRatio
            return

        }

        var realRatio = aspectRatio

        if (realRatio == IMAGE_ASPECT_RATIO) {
            realRatio = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight
        }

        targetAspectRatio = realRatio

        isScaleToCrop = true

        callback?.onCropAspectRatioChanged(realRatio)
    }

    /**
     * Sets the ratio to the image's width/height; flipAspectVertical uses height/width.
     */
    fun flipAspectHorizontal() {
        val drawable = drawable ?: return

        val realRatio = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight
        setAspectRatio(realRatio)
    }


    fun flipAspectVertical() {
        val drawable = this.drawable ?: return

        val realRatio = drawable.intrinsicHeight.toFloat() / drawable.intrinsicWidth
        setAspectRatio(realRatio)

    }

    fun setMaxResultImageSizeX(maxSizeX: Int) {
        resultMaxSizeX = maxSizeX
    }

    fun setMaxResultImageSizeY(maxSizeY: Int) {
        resultMaxSizeY = maxSizeY
    }


    /**
     * This method sets animation duration for image to wrap the crop bounds
     *
     * @param duration - duration in milliseconds
     */
    fun setImageToWrapCropBoundsAnimDuration(duration: Long) {
        if (duration <= 0) {
            throw IllegalArgumentException("Animation duration must be positive value.")
        }
        wrapAnimDuration = duration
    }

    /**
     * This method sets multiplier that is used to calculate max image scale.
     *
     * @param maxScaleMultiplier - (minScale * maxScaleMultiplier) = maxScale
     */
    fun setMaxScaleMultiplier(maxScaleMultiplier: Float) {
        this.maxScaleMultiplier = maxScaleMultiplier
    }

    /**
     * Converts an absolute target scale into the relative step that postScale expects. Example:
     * target 3 at scale 2 posts 1.5.
     */
    fun zoomIn(scale: Float, centerX: Float, centerY: Float) {
        if (scale > maxScale) {
            return
        }

        postScale(scale / currentScale, centerX, centerY)

    }

    /**
     * Checks only the lower bound here; postScale still applies both bounds.
     */
    fun zoomOut(scale: Float, centerX: Float, centerY: Float) {
        if (scale < minScale) {
            return
        }


        postScale(scale / currentScale, centerX, centerY)


    }

    fun rotateBy(deltaAngle: Float) {
        Log.d(TAG, "rotateBy: before:$currentAngle")

        // When the rounded angle is not a multiple of 45, a preRotate by -currentAngle about the
        // crop center is applied before the step.
        if (currentAngle.roundToInt() % 45 != 0) {
            preRotate(-currentAngle, cropRect.centerX(), cropRect.centerY())
        }

        postRotate(deltaAngle, cropRect.centerX(), cropRect.centerY())
        Log.d(TAG, "rotateBy: after:$currentAngle")
    }

    fun rotateTo(deltaAngle: Float) {
        cancelAllAnimations()

        val current = currentAngle.roundToInt() * 1f

        // A zero argument turns into -current in both branches, which returns the image to angle
        // 0. Any other value rotates by the difference, so the result lands on that absolute
        // angle.
        val angle = if (deltaAngle == 0F) {
            if (current > 0) {
                -current
            } else {
                abs(current)
            }
        } else {
            deltaAngle - current
        }

        Log.d(TAG, "rotateTo: current:$current angle:$angle")

        postRotate(angle, cropRect.centerX(), cropRect.centerY())
        wrapImage(false)
    }

    /**
     * Unlike rotateTo, the angle is relative, and the image is immediately re-wrapped to cover the
     * crop.
     */
    fun rotate(deltaAngle: Float) {
        cancelAllAnimations()

        Log.d(TAG, "rotate: angle:$currentAngle deltaAngle:$deltaAngle")
        postRotate(deltaAngle, cropRect.centerX(), cropRect.centerY())

        wrapImage(false)

        Log.d(TAG, "rotate: result angle:$currentAngle")
    }

    fun zoomToPosition(scale: Float, centerX: Float, centerY: Float, durationMs: Long) {
        // Only the upper bound is clamped; the runnable receives the start scale and the remaining
        // difference.
        val newScale = if (scale > maxScale) {
            maxScale
        } else {
            scale
        }

        val zoomImageToPosition =
            ZoomImageToPosition(this, durationMs, currentScale, newScale - currentScale, centerX, centerY)


        zoomImageRunnable = zoomImageToPosition

        post(zoomImageRunnable)
    }

    fun cancelAllAnimations() {
        removeCallbacks(wrapImageRunnable)
        removeCallbacks(zoomImageRunnable)
    }




    fun setupStyledAttributes(a: TypedArray) {

    }

    /**
     * Tests the live image corners; wrapImage uses it as its early exit.
     */
    internal fun isImageWrapCropBounds(): Boolean {
        return checkImageWrapCropBounds(currentImageCorners)
    }




}
