package photos.eyeq.crop.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView
import androidx.annotation.IntRange
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import photos.eyeq.crop.callback.MatrixListener
import photos.eyeq.crop.ktx.isNotEmpty
import photos.eyeq.crop.ktx.read
import photos.eyeq.crop.model.MatrixDrawable
import photos.eyeq.crop.model.SizeKtxF
import photos.eyeq.xcrop.ktx.copyFrom
import photos.eyeq.xcrop.ktx.isNotEmpty
import photos.eyeq.xcrop.ktx.readCenter
import photos.eyeq.xcrop.ktx.readCorners
import photos.eyeq.xcrop.ktx.readSides
import photos.eyeq.xcrop.ktx.trapFrom
import photos.eyeq.xcrop.util.BitmapUtils

class MatrixViewCopy(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    /** The [MatrixListener] to listen to matrix changes */
    private var listener: MatrixListener? = null

    /** It is used for the aspect ratio change */
    private var aspectRatio: Float = IMAGE_ASPECT_RATIO

    /** The padding of the view */
    private var viewPadding = 0f

    /** The flip values of the view */
    var isFlipHorizontal = false
        private set

    var isFlipVertically = false
        private set

    /**
     * Reused by getImageRotation and getImageScale; each call overwrites it.
     */
    private val matrixValues = FloatArray(9)
    private val initialImageRect = RectF()
    private var iScale: Float = 1f
    private val initialImageCorners = FloatArray(8)
    private val initialImageCenter = FloatArray(2)
    private val imageMatrix = Matrix()
    private val imageRect = RectF()
    private val imageCorners = FloatArray(8)
    private val imageCenter = FloatArray(2)
    private val imageSize = SizeKtxF()
    private val movePoint = PointF()

    /**
     * Shared scratch buffers; helpers overwrite them, so one helper's result must be used before
     * the next helper runs.
     */
    private val tmpMatrix = Matrix()
    private val tmpImageCorners = FloatArray(8)
    private val tmpCropCorners = FloatArray(8)
    private val tmpImageRect = RectF()
    private val tmpCropRect = RectF()
    private val tmpIndents = FloatArray(4)
    private val tmpSides = FloatArray(2)

    /** The original view rect calculated with the padding */
    private val viewRect = RectF()
    private val cropRect = RectF()



    companion object {
        const val IMAGE_ASPECT_RATIO = 0f
    }

    init {
        // ImageView only applies setImageMatrix with ScaleType.MATRIX.
        scaleType = ImageView.ScaleType.MATRIX
    }

    fun setListener(listener: MatrixListener) {
        this.listener = listener
    }

    override fun setImageBitmap(bm: Bitmap) {
        // Wrapping in MatrixDrawable is what lets getBitmap, and so crop, reach the bitmap later.
        setImageDrawable(MatrixDrawable(bm))
        initSize()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed || viewRect.isEmpty) {
            initSize()
            // Zero sizes make setAspectRatio fall back to the drawable's own ratio.
            setAspectRatio(0, 0)
        }
    }

    /**
     * Reads the image size and, if not read yet, the view size.
     */
    private fun initSize() {
        // Without a drawable nothing is read and viewRect stays empty, so the next onLayout calls
        // this again.
        val drawable = drawable ?: return

        Log.w("MatrixView", "initSize: ")

        val width = drawable.intrinsicWidth.toFloat()
        val height = drawable.intrinsicHeight.toFloat()


        initialImageRect.set(0f, 0f, width, height)
        initialImageCorners.readCorners(initialImageRect)
        initialImageCenter.readCenter(initialImageRect)

        imageSize.set(width, height)

        // Exit if the view rect is already set.
        if (viewRect.isNotEmpty()) return

        val viewWidth = this.width.toFloat() - (paddingRight + paddingLeft)
        val viewHeight = this.height.toFloat() - (paddingBottom + paddingTop)

        viewRect.set(0f, 0f, viewWidth, viewHeight)

        // The larger of the left and top paddings is passed to cropRect.read with every crop rect.
        viewPadding = max(paddingLeft, paddingTop).toFloat()
    }

    /**
     * A method to set new aspect ratio.
     *
     * @param width aspect ratio x
     * @param height aspect ratio y
     */
    fun setAspectRatio(width: Int, height: Int) {
        val drawable = drawable ?: return
        val intrinsicWidth = drawable.intrinsicWidth.toFloat()
        val intrinsicHeight = drawable.intrinsicHeight.toFloat()

        // Zero or negative sides fall back to the image ratio; e.g. 16 and 9 give about 1.78, and
        // toFloat avoids integer division.
        if (width > 0 && height > 0)
            aspectRatio = width / height.toFloat()
        else
            aspectRatio = intrinsicWidth / intrinsicHeight

        listener?.onAspectRatioChanged(aspectRatio)
    }

    /**
     * A method to set the crop rect and the initial image position.
     *
     * @param rect the [RectF] to calculate the initial image position in
     */
    fun initCropRect(rect: RectF) {
        Log.d("MatrixView", "initCropRect: $rect")

        cropRect.read(rect, viewPadding)

        initImagePosition()
    }

    fun updateCropRect(rect: RectF) {
        cropRect.read(rect, viewPadding)
    }

    private fun initImagePosition() {
        val drawable = drawable ?: return
        val intrinsicWidth = drawable.intrinsicWidth.toFloat()
        val intrinsicHeight = drawable.intrinsicHeight.toFloat()
        val width = cropRect.width()
        val height = cropRect.height()

        // Calculate the current scale
        // The scale is used to match the image size with the crop rect (rect)
        val currentScale = max(width / intrinsicWidth, height / intrinsicHeight)

        // Calculate the translation so the image can be in the center of the crop rect (rect)
        val translateX = width.minus(intrinsicWidth.times(currentScale)).div(2.0f).plus(cropRect.left)
        // With the example above, translateX = (300 − 600) / 2 + left = left − 150, centering the
        // overflow.
        val translateY = height.minus(intrinsicHeight.times(currentScale)).div(2.0f).plus(cropRect.top)

        Log.d("MatrixView", "initImagePosition: translateX:$translateX translateY:$translateY")

        iScale = currentScale

        imageMatrix.reset()
        // Scale comes before translate so translateX and translateY stay in view pixels and are
        // not scaled.
        imageMatrix.postScale(currentScale, currentScale)
        imageMatrix.postTranslate(translateX, translateY)

        setImageMatrix(imageMatrix)

        Log.d("MatrixView", "initImagePosition: cropRect:${cropRect}")
        Log.d("MatrixView", "initImagePosition: imageRect:${imageRect}")
    }

    override fun setImageMatrix(matrix: Matrix?) {
        super.setImageMatrix(matrix)
        imageMatrix.set(matrix)

        // Corners, center and rect are always remapped from the initial, untransformed values, so
        // they never drift from the matrix.
        imageMatrix.mapPoints(imageCorners, initialImageCorners)
        imageMatrix.mapPoints(imageCenter, initialImageCenter)
        imageRect.trapFrom(imageCorners)

        listener?.onImageRectChange(imageRect, 0f)
    }

    /**
     * A method to scale the image to the specified scale at the specified point.
     *
     * @param scale the scale factor
     * @param point the point to focus on while scale
     */
    fun scale(scale: Float, point: PointF) {
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()

        val dx = centerX - point.x
        val dy = centerY - point.y

        // Moving the focus point onto the view center and then scaling about that center leaves
        // the focus point at the view center; e.g. a focus at (100, 200) in a view centered at
        // (300, 400) shifts by (200, 200).
        imageMatrix.postTranslate(dx, dy)
        imageMatrix.postScale(scale, scale, centerX, centerY)
        setImageMatrix(imageMatrix)
    }

    /**
     * A method to move the image
     *
     * @param point the point to move the image
     */
    fun move(point: PointF) {
        // isMoveInBounds may zero axes of the point it gets, so it works on this copy and the
        // caller's PointF stays unchanged.
        movePoint.set(point)

        if (isMoveInBounds(movePoint)) {
            imageMatrix.postTranslate(movePoint.x, movePoint.y)
            setImageMatrix(imageMatrix)
        }
    }

    /**
     * A method to rotate the image.
     *
     * @param degree the rotation degrees
     */

    fun rotate(degree: Float) {
        // A degree of 0 means straighten: rotate back by the current angle.
        val deltaAngle = if (degree == 0f) -getImageRotation() else degree

        Log.i("MatrixView", "rotate: degree:$degree deltaAngle:$deltaAngle")

        imageMatrix.postRotate(
            deltaAngle, cropRect.centerX(), cropRect.centerY()
        )

        setImageMatrix(imageMatrix)

        // After rotating, the image is rescaled so it still covers the crop rect.
        wrapImageAfterRotate()
    }

    private fun wrapImageAfterRotate() {
        val currentScale = getImageScale()

        tmpMatrix.reset()
        tmpMatrix.postRotate(getImageRotation())
        tmpMatrix.mapRect(tmpCropRect, cropRect)
        tmpSides.readSides(imageCorners)

        // The larger ratio of the turned crop box to the image side lengths is the factor that
        // makes the image cover that box.
        val deltaScale = max(tmpCropRect.width() / tmpSides[0], tmpCropRect.height() / tmpSides[1])

        // Calculate the image scale between the crop rect width and image width
        var targetScale = currentScale * deltaScale

        targetScale -= currentScale

        // Turn the scale difference into a factor relative to the current scale
        targetScale = (currentScale + targetScale) / getImageScale()


        imageMatrix.postScale(targetScale, targetScale, viewRect.centerX(), viewRect.centerY())
        setImageMatrix(imageMatrix)
    }

    private fun wrapImageAfterRotate2(degree: Float) {
        var deltaScale = 1f

        val degreeScale = degree * 0.015f

        val rotation = getImageRotation()

        deltaScale = if (rotation > 0) deltaScale.plus(degreeScale) else deltaScale.minus(degreeScale)

        Log.d(
            "MatrixView",
            "wrapImageAfterRotate2: rotation:$rotation degreeScale:$degreeScale deltaScale:$deltaScale"
        )

        imageMatrix.postScale(deltaScale, deltaScale, viewRect.centerX(), viewRect.centerY())

        setImageMatrix(imageMatrix)

    }


    /**
     * Crops the bitmap based on the current image matrix to match the crop rect.
     *
     * @return the cropped bitmap
     */
    suspend fun crop(): Bitmap? {
        val bitmap = getBitmap() ?: return null

        val imageScale = getImageScale()

        return BitmapUtils.cropX(bitmap, imageRect, imageScale, cropRect)
    }

    /**
     * A method to get the bitmap
     *
     * @return bitMap sourced from the drawable
     */
    private fun getBitmap(): Bitmap? {
        // Check if the drawable is supported
        val drawable = drawable ?: return null

        when (drawable) {
            is MatrixDrawable -> {
                return drawable.bitmap
            }
        }

        // Any other drawable type yields null, so crop returns null for it.
        return null
    }

    /**
     * Method that checks if moving the image by the provided point keeps it over the crop rect.
     *
     * @param point the translation to check; without rotation, blocked axes are set to zero
     * @return true if the image can be moved
     */
    private fun isMoveInBounds(point: PointF): Boolean {
        val rotation = getImageRotation()

        tmpCropCorners.readCorners(cropRect)

        tmpMatrix.reset()
        tmpMatrix.set(imageMatrix)
        tmpMatrix.postTranslate(point.x, point.y)
        tmpMatrix.mapPoints(tmpImageCorners, initialImageCorners)
        tmpMatrix.reset()
        tmpMatrix.setRotate(-rotation)
        tmpMatrix.mapPoints(tmpImageCorners)
        tmpMatrix.mapPoints(tmpCropCorners)
        tmpImageRect.trapFrom(tmpImageCorners)
        tmpCropRect.trapFrom(tmpCropCorners)

        when (rotation) {
            // With no rotation each axis is checked on its own, so a diagonal drag still slides
            // along an edge blocked on one axis.
            0f -> {
                val insideWidth = tmpImageRect.left <= tmpCropRect.left && tmpImageRect.right >= tmpCropRect.right
                val insideHeight = tmpImageRect.top <= tmpCropRect.top && tmpImageRect.bottom >= tmpCropRect.bottom

                point.set(
                    if (insideWidth) point.x else 0f,
                    if (insideHeight) point.y else 0f
                )
                return point.isNotEmpty()
            }
            else -> {
                // When rotated, the move is accepted or rejected as a whole.
                return tmpImageRect.contains(tmpCropRect)
            }
        }
    }

    /**
     * A method to get current image rotation angle.
     *
     * @return current image rotation angle.
     */
    private fun getImageRotation(): Float {
        @IntRange(from = 0, to = 8)
        val valueIndex = if (isFlipHorizontal) Matrix.MSKEW_Y else Matrix.MSKEW_X

        @IntRange(from = 0, to = 8)
        val valueIndex1 = if (isFlipHorizontal) Matrix.MSCALE_Y else Matrix.MSCALE_X

        imageMatrix.getValues(matrixValues)

        // atan2 of the skew and scale entries gives the angle in (-180°, 180°] after conversion;
        // with a horizontal flip the Y entries are read instead of the X entries.
        val radian = atan2(matrixValues[valueIndex], matrixValues[valueIndex1])
        // Radians to degrees
        val angle = (radian * 57.29577951308232).toFloat()

        // Without a vertical flip the matrix angle is returned negated.
        return if (!isFlipVertically && angle != 0f) return -angle else angle
    }

    /**
     * A method to return scale applied from initial matrix.
     *
     * @return the current scale
     */
    private fun getImageScale(): Float {
        imageMatrix.getValues(matrixValues)

        // For uniform scale s and rotation θ, MSCALE_X is s·cosθ and MSKEW_Y is s·sinθ, so this
        // gives s at any angle; e.g. s = 2 at 90° reads 0 and 2 and returns 2. The sign of a flip
        // is lost.
        return sqrt(
            matrixValues[Matrix.MSCALE_X].pow(2f) + matrixValues[Matrix.MSKEW_Y].pow(2f)
        )
    }

    /**
     * This method moves and, if needed, scales the image matrix so the image covers the crop rect.
     */
    private fun wrapImage() {
        val inBounds = isMatrixInBounds(imageMatrix)

        Log.i("MatrixView", "wrapImage: ${inBounds}")

        // If the image already covers the crop rect, nothing is moved.
        if (inBounds) return

        val centerX = imageCenter[0]
        val centerY = imageCenter[1]
        val currentScale = getImageScale()

        var deltaX = cropRect.centerX() - centerX
        var deltaY = cropRect.centerY() - centerY
        var deltaScale = 0f

        tmpMatrix.reset()
        tmpMatrix.setTranslate(deltaX, deltaY)

        val isInBounds = isMatrixInBounds(tmpMatrix)
        Log.d("MatrixView", "wrapImage: currentScale: $currentScale deltaX: $deltaX deltaY: $deltaY isInBounds: $isInBounds")

        if (isInBounds) {
            val indents = calculateImageIndents()
            // Summing opposite indents gives the move that closes the gap; e.g. an image left edge
            // 10 px right of the crop left gives indent 10 and deltaX -10.
            deltaX = -(indents[0] + indents[2])
            deltaY = -(indents[1] + indents[3])
        } else {
            tmpCropRect.set(cropRect)
            tmpMatrix.reset()
            tmpMatrix.setRotate(getImageRotation())
            tmpMatrix.mapRect(tmpCropRect)

            tmpSides.readSides(imageCorners)

            val deltaScale1 = max(tmpCropRect.width() / tmpSides[0], tmpCropRect.height() / tmpSides[1])
            Log.d("MatrixView", "wrapImage: deltaScale1: $deltaScale1")

            // Scale difference needed for the image sides to reach the bounding box of the crop
            // rect turned by the image rotation.
            deltaScale = deltaScale1 * currentScale - currentScale

            Log.d("MatrixView", "wrapImage: deltaScale2: $deltaScale")
        }

        imageMatrix.postTranslate(deltaX, deltaY)

        setImageMatrix(imageMatrix)

        // When recentering alone would cover the crop rect, the indent move is enough and no
        // scaling follows.
        if (isInBounds) {
            return
        }

        var deltaScale1 = currentScale + deltaScale

        // Scale factor relative to the current scale to reach the target scale
        var wrapScale = deltaScale1 / getImageScale()

        Log.d("MatrixView", "wrapImage: deltaX: $deltaX deltaY: $deltaY wrapScale: $wrapScale")

        // Scaling about the crop center keeps the just-moved image centered on the crop rect.
        imageMatrix.postScale(wrapScale, wrapScale, cropRect.centerX(), cropRect.centerY())
        setImageMatrix(imageMatrix)
    }

    /**
     * This method checks whether the image matrix is inside the boundaries of crop rect.
     *
     * @param matrix the current image matrix
     * @return true if the image is inside the crop rect
     */
    private fun isMatrixInBounds(matrix: Matrix): Boolean {
        tmpImageCorners.copyFrom(imageCorners)
        tmpCropCorners.readCorners(cropRect)

        // The matrix passed in may be tmpMatrix itself (wrapImage does this), so it has to be
        // applied here, before tmpMatrix is reset below for the rotation.
        matrix.mapPoints(tmpImageCorners)

        // Both shapes are turned back by the image rotation so containment becomes a plain
        // axis-aligned rect check.
        tmpMatrix.reset()
        tmpMatrix.setRotate(-getImageRotation())
        tmpMatrix.mapPoints(tmpImageCorners)
        tmpMatrix.mapPoints(tmpCropCorners)
        tmpImageRect.trapFrom(tmpImageCorners)
        tmpCropRect.trapFrom(tmpCropCorners)

        return tmpImageRect.contains(tmpCropRect)
    }

    /**
     * This method calculates the indents between the current image position and the crop rect.
     * Which are the values of the difference between image edges (sides) and rect lines.
     *
     * @return the required image translations (x and y) to match the crop rect
     * @see wrapImage
     */
    private fun calculateImageIndents(): FloatArray {
        tmpImageCorners.copyFrom(imageCorners)
        tmpCropCorners.readCorners(cropRect)

        val rotation = getImageRotation()

        tmpMatrix.reset()
        tmpMatrix.setRotate(-rotation)
        tmpMatrix.mapPoints(tmpImageCorners)
        tmpMatrix.mapPoints(tmpCropCorners)
        tmpImageRect.trapFrom(tmpImageCorners)
        tmpCropRect.trapFrom(tmpCropCorners)

        val deltaLeft = tmpImageRect.left - tmpCropRect.left
        val deltaTop = tmpImageRect.top - tmpCropRect.top
        val deltaRight = tmpImageRect.right - tmpCropRect.right
        val deltaBottom = tmpImageRect.bottom - tmpCropRect.bottom

        // Only gaps count: a positive left/top or negative right/bottom delta means that image
        // edge lies inside the crop rect; overlaps give 0.
        tmpIndents[0] = if (deltaLeft > 0f) deltaLeft else 0f
        tmpIndents[1] = if (deltaTop > 0f) deltaTop else 0f
        tmpIndents[2] = if (deltaRight < 0f) deltaRight else 0f
        tmpIndents[3] = if (deltaBottom < 0f) deltaBottom else 0f

        tmpMatrix.reset()
        tmpMatrix.setRotate(rotation)
        // The indents are two vectors, (left, top) and (right, bottom); setRotate has no
        // translation, so they are only turned back into view space, not shifted.
        tmpMatrix.mapPoints(tmpIndents)

        return tmpIndents
    }

    /**
     * Checks, without rotation, whether moving the image by the provided point keeps it over the crop rect.
     * Blocked axes of the point are set to zero.
     *
     * @param point the translation to check
     * @return true if the image can be moved
     */
    private fun isWithinBounds2(point: PointF): Boolean {
        tmpMatrix.reset()
        tmpMatrix.set(imageMatrix)
        tmpMatrix.postTranslate(point.x, point.y)
        tmpMatrix.getValues(matrixValues)

        val scaledWidth = (imageSize.width * matrixValues[Matrix.MSCALE_X]).roundToInt().toFloat()
        val scaledHeight = (imageSize.height * matrixValues[Matrix.MSCALE_Y]).roundToInt().toFloat()
        val translateX = matrixValues[Matrix.MTRANS_X].roundToInt().toFloat()
        val translateY = matrixValues[Matrix.MTRANS_Y].roundToInt().toFloat()
        val bottom = scaledHeight + translateY

        val insideWidth = translateX <= cropRect.left && scaledWidth + translateX >= cropRect.right
        val insideHeight = translateY <= cropRect.top && bottom >= cropRect.bottom

        point.set(
            if (insideWidth) point.x else 0f,
            if (insideHeight) point.y else 0f
        )
        return point.isNotEmpty()
    }

}
