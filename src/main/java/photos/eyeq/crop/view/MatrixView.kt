/*
 * Shows a bitmap under a transform matrix and keeps it positioned behind a crop rectangle supplied
 * by the caller. Layout measures view and drawable through initSize, initCropRect then fits the
 * image to cover the crop, and scale, move, rotate and rotateMain post further changes onto
 * imageMatrix. Every change goes through the setImageMatrix override, which remaps the drawable's
 * corners, center and rect into view space and reports them to the listener. crop passes the
 * bitmap, mapped image rect, current scale and crop rect to BitmapUtils.cropX.
 */
package photos.eyeq.crop.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import photos.eyeq.crop.callback.MatrixListener
import photos.eyeq.crop.ktx.isNotEmpty
import photos.eyeq.crop.ktx.read
import photos.eyeq.crop.model.MatrixDrawable
import photos.eyeq.crop.model.SizeKtxF
import photos.eyeq.xcrop.ktx.isNotEmpty
import photos.eyeq.xcrop.ktx.readCenter
import photos.eyeq.xcrop.ktx.readCorners
import photos.eyeq.xcrop.ktx.readSides
import photos.eyeq.xcrop.ktx.trapFrom
import photos.eyeq.xcrop.util.BitmapUtils
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class MatrixView constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    /**
     * Scratch buffer shared by imageRotation and getMatrixScale; each reads fresh values into it
     * before use.
     */
    private val matrixValues = FloatArray(9)

    var isFlipHorizontal: Boolean = false
        private set

    var isFlipVertically: Boolean = false
        private set

    /**
     * Unmapped drawable-space geometry set by initSize; the image fields below hold the same
     * shapes mapped into view space.
     */
    private val initialImageRect = RectF()
    private var iScale = 1f
    private val initialImageCorners = FloatArray(8)
    private val initialImageCenter = FloatArray(2)

    private val imageMatrix = Matrix()
    private val imageRect = RectF()
    private val imageRectMap = RectF()
    private val imageCorners = FloatArray(8)
    private val imageCenter = FloatArray(2)
    private val imageSize = SizeKtxF(0F, 0F)
    private val movePoint = PointF()

    private var listener: MatrixListener? = null

    private var aspectRatio = IMAGE_ASPECT_RATIO
    private var viewPadding: Float = 0f

    private val tmpMatrix = Matrix()
    private val tmpImageCorners = FloatArray(8)
    private val tmpCropCorners = FloatArray(8)
    private val tmpImageRect = RectF()
    private val tmpCropRect = RectF()
    private val tmpIndents = FloatArray(4)
    private val tmpSides = FloatArray(2) // result side

    private val viewRect = RectF()
    private val cropRect = RectF()


    init {
        scaleType = ImageView.ScaleType.MATRIX
    }

    fun setListener(listener: MatrixListener) {
        this.listener = listener
    }

    override fun setImageBitmap(bm: Bitmap) {
        super.setImageDrawable(MatrixDrawable(bm))
        initSize()
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)

        // Runs on a size change or while viewRect is still empty, and resets the ratio to the
        // drawable's own.
        if (changed || viewRect.isEmpty) {
            initSize()
            setAspectRatio(0, 0)
        }
    }

    private fun initSize() {
        val drawable = drawable ?: return

        // Skips recomputing when both the drawable's intrinsic size and the padded view size are
        // unchanged.
        if (viewRect.isNotEmpty() &&
            initialImageRect.width() == drawable.intrinsicWidth.toFloat() &&
            initialImageRect.height() == drawable.intrinsicHeight.toFloat() &&
            viewRect.width() == this.width.toFloat() - (paddingRight + paddingLeft) &&
            viewRect.height() == this.height.toFloat() - (paddingBottom + paddingTop)
        ) {
            return
        }

        // Image
        val iWidth = drawable.intrinsicWidth.toFloat()
        val iHeight = drawable.intrinsicHeight.toFloat()
        Log.w("MatrixView", "initSize: $iWidth x $iHeight")

        initialImageRect.set(0F, 0F, iWidth, iHeight)
        initialImageCorners.readCorners(initialImageRect)
        initialImageCenter.readCenter(initialImageRect)
        imageSize.set(iWidth, iHeight)

        // view
        val width = this.width.toFloat() - (paddingRight + paddingLeft)
        val height = this.height.toFloat() - (paddingBottom + paddingTop)

        viewRect.set(0F, 0F, width, height)
        // The larger of left and top padding, passed to read whenever a crop rect arrives.
        viewPadding = max(paddingLeft, paddingTop).toFloat()
    }

    fun setAspectRatio(width: Int, height: Int) {
        val drawable = drawable ?: return

        val originWidth = drawable.intrinsicWidth.toFloat()
        val originHeight = drawable.intrinsicHeight.toFloat()

        // Both arguments must be positive to take effect; otherwise the drawable's ratio is used,
        // so (4, 3) gives 1.333 and (0, 0) with a 2000 x 1000 image gives 2.0.
        aspectRatio = if (width > 0 && height > 0) {
            width.toFloat() / height
        } else {
            originWidth / originHeight
        }
        listener?.onAspectRatioChanged(aspectRatio)
    }

    fun initCropRect(rect: RectF) {
        Log.d("MatrixView", "initCropRect: $rect")
        // Should follow initSize so viewPadding is current, and needs a drawable for
        // initImagePosition to do anything.
        cropRect.read(rect, viewPadding)

        initImagePosition()
    }

    fun updateCropRect(rect: RectF) {
        cropRect.read(rect, viewPadding)
    }

    private fun initImagePosition() {
        val bitmap = drawable ?: return

        val bitmapWidth = bitmap.intrinsicWidth.toFloat()
        val bitmapHeight = bitmap.intrinsicHeight.toFloat()

        val width = cropRect.width()
        val height = cropRect.height()
        // The larger ratio makes the image cover the crop in both directions: a 2000 x 1000 bitmap
        // and an 800 x 800 crop give max(0.4, 0.8) = 0.8, an image of 1600 x 800.
        val scale = max(width / bitmapWidth, height / bitmapHeight)

        // Centers the scaled image on the crop; in the example above this is (800 - 1600) / 2 =
        // -400 plus the crop's left.
        val translateX = (width - bitmapWidth * scale) / 2 + cropRect.left
        val translateY = (height - bitmapHeight * scale) / 2 + cropRect.top
        Log.d("MatrixView", "initImagePosition: translateX:$translateX translateY:$translateY")
        iScale = scale

        imageMatrix.reset()
        imageMatrix.postScale(scale, scale)
        imageMatrix.postTranslate(translateX, translateY)
        setImageMatrix(imageMatrix)

        Log.d("MatrixView", "initImagePosition: cropRect:$cropRect")
        Log.d("MatrixView", "initImagePosition: imageRect:$imageRect")
    }

    override fun setImageMatrix(matrix: Matrix?) {
        super.setImageMatrix(matrix)

        // Copies the matrix before mapping, so every change, including the internal posts below,
        // refreshes corners, center and rect before listeners hear of it.
        imageMatrix.set(matrix)
        imageMatrix.mapPoints(imageCorners, initialImageCorners)
        imageMatrix.mapPoints(imageCenter, initialImageCenter)
        imageMatrix.mapRect(imageRectMap, initialImageRect)
        imageRect.trapFrom(imageCorners)

        listener?.onImageRectChange(imageRect, imageRotation)
        listener?.onImagePointsChange(imageCorners, imageRotation)
    }

    fun scale(scale: Float, point: PointF) {
        if (scale == 1F) {
            return
        }

        Log.i("MatrixView", "scale: scale current:$imageScale extra:$scale size:${imageRect.width()}x${imageRect.height()}")

        // Moves the pinch point to the view center, then scales about that center; a point at
        // (100, 200) with center (500, 500) first shifts the image by (400, 300).
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        val dx = centerX - point.x
        val dy = centerY - point.y

        imageMatrix.postTranslate(dx, dy)
        imageMatrix.postScale(scale, scale, centerX, centerY)
        setImageMatrix(imageMatrix)

        Log.w("MatrixView", "scale: scale $imageScale size:${imageRect.width()}x${imageRect.height()}")
    }

    fun move(point: PointF) {
        // Works on a copy because isMoveInBounds may zero out blocked components, leaving the
        // caller's point untouched.
        movePoint.set(point)

        val inBounds = isMoveInBounds(movePoint)
        Log.d("MatrixView", "move: point:$point isInBounds:$inBounds")

        if (inBounds) {
            imageMatrix.postTranslate(movePoint.x, movePoint.y)
            setImageMatrix(imageMatrix)
        }
    }

    fun rotate(degree: Float) {
        tmpMatrix.reset()
        tmpMatrix.setRotate(degree)
        // Bounding box of the crop rotated by degree about the origin; for a square crop at 45
        // degrees it is about 1.414 times wider.
        tmpMatrix.mapRect(tmpCropRect, cropRect)

        val currentRotation = imageRotation

        val imageCropRatio = max(
            imageRect.width() / cropRect.width(),
            imageRect.height() / cropRect.height(),
        )
        val rotateImageScale = max(
            tmpCropRect.width() / cropRect.width(),
            tmpCropRect.height() / cropRect.height(),
        )

        // Rotating further in the current direction grows the image by that ratio and turning back
        // uses 2 minus it, e.g. 0.586 for 1.414; with no current rotation or a degree of 0 the
        // scale stays 1.
        val delta = when {
            currentRotation > 0F && degree > 0F -> rotateImageScale
            currentRotation > 0F && degree < 0F -> (2F - rotateImageScale)
            currentRotation < 0F && degree < 0F -> rotateImageScale
            currentRotation < 0F && degree > 0F -> (2F - rotateImageScale)
            else -> 1F
        }
        // A degree of 0 means undo: rotate by minus the current angle, back to zero.
        val angle = if (degree == 0F) -currentRotation else degree
        imageMatrix.postRotate(angle, cropRect.centerX(), cropRect.centerY())
        setImageMatrix(imageMatrix)

        // Rotation pivots on the crop center but this scale pivots on the view center; each step
        // notifies the listener.
        imageMatrix.postScale(delta, delta, viewRect.centerX(), viewRect.centerY())
        setImageMatrix(imageMatrix)

        Log.d("MatrixView", "rotate: crop: $degree")
        Log.d("MatrixView", "rotate: currentRotation: $currentRotation")
        Log.d("MatrixView", "rotate: crop: ${cropRect.width()} x ${cropRect.height()}")
        Log.d("MatrixView", "rotate: rotate: ${tmpCropRect.width()} x ${tmpCropRect.height()}")
        Log.d("MatrixView", "rotate: delta: $delta")
        Log.d("MatrixView", "rotate: delta2: $imageCropRatio")
    }

    fun rotateMain(degree: Float) {
        val currentRotation = imageRotation

        val angle = if (degree == 0F) -currentRotation else degree
        imageMatrix.postRotate(angle, cropRect.centerX(), cropRect.centerY())
        setImageMatrix(imageMatrix)

        // Rescales using the new angle, so it must run after the rotation is applied.
        wrapImageAfterRotate()
    }

    private fun wrapImageAfterRotate() {
        tmpMatrix.reset()
        tmpMatrix.postRotate(imageRotation)

        tmpMatrix.mapRect(tmpCropRect, cropRect)
        tmpSides.readSides(imageCorners)
        listener?.onDrawPoints(tmpSides)

        // scale the image so its sides cover the rotated crop
        val scaleFactor = max(tmpCropRect.width() / tmpSides[0], tmpCropRect.height() / tmpSides[1])
        Log.d("MatrixView", "wrapImageAfterRotate: image : ${tmpSides[0]} x ${tmpSides[1]}")
        Log.d("MatrixView", "wrapImageAfterRotate: crop  : ${tmpCropRect.width()} x ${tmpCropRect.height()}")
        Log.d("MatrixView", "wrapImageAfterRotate: scale : $scaleFactor")
        imageMatrix.postScale(scaleFactor, scaleFactor, viewRect.centerX(), viewRect.centerY())
        setImageMatrix(imageMatrix)
    }

    suspend fun crop(): Bitmap? {
        // Returns null when there is no drawable or it is not a MatrixDrawable.
        val bitmap = getBitmap() ?: return null
        val imageScale = imageScale
        return BitmapUtils.cropX(bitmap, imageRect, imageScale, cropRect)
    }

    private fun getBitmap(): Bitmap? {
        val drawable = drawable ?: return null
        return (drawable as? MatrixDrawable)?.bitmap
    }

    private fun isMoveInBounds(point: PointF): Boolean {
        val rotation = imageRotation

        // Tests the move on a copy of the matrix, then turns both image and crop corners back by
        // the image angle so they can be compared as upright rectangles.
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

        // Unrotated moves are checked per axis: a blocked axis is zeroed in point so the other can
        // still slide, and the result is whatever isNotEmpty reports for it. Rotated moves are all
        // or nothing.
        if (rotation == 0F) {
            val inHorizontal = tmpImageRect.left <= tmpCropRect.left && tmpImageRect.right >= tmpCropRect.right
            val inVertically = tmpImageRect.top <= tmpCropRect.top && tmpImageRect.bottom >= tmpCropRect.bottom

            point.set(
                if (inHorizontal) point.x else 0.0f,
                if (inVertically) point.y else 0.0f
            )

            return point.isNotEmpty()
        }
        return tmpImageRect.contains(tmpCropRect)
    }

    private val imageRotation: Float
        get() {
            // The flip flags choose which matrix entries feed atan2. Unflipped, postRotate(30)
            // leaves MSKEW_X = -0.5 and MSCALE_X = 0.866, atan2 gives -30 degrees, and the sign
            // flip returns 30.
            val yIndex = if (isFlipHorizontal) Matrix.MSKEW_Y else Matrix.MSKEW_X
            val xIndex = if (isFlipHorizontal) Matrix.MSCALE_Y else Matrix.MSCALE_X

            imageMatrix.getValues(matrixValues)

            val k = atan2(matrixValues[yIndex], matrixValues[xIndex])
            val angle = Math.toDegrees(k.toDouble()).toFloat()
            return if (isFlipVertically || angle == 0F) angle else -angle
        }

    private val imageScale: Float get() = getMatrixScale(imageMatrix)

    private fun getMatrixScale(matrix: Matrix): Float {
        matrix.getValues(matrixValues)

        val scaleX = matrixValues[Matrix.MSCALE_X]
        val skewY = matrixValues[Matrix.MSKEW_Y]
        // Scale survives rotation: scale 2 at 30 degrees stores 1.732 and 1, and sqrt(3 + 1) = 2.
        return sqrt((scaleX.pow(2) + skewY.pow(2)))
    }

    companion object {
        const val IMAGE_ASPECT_RATIO = 0F
    }
}
