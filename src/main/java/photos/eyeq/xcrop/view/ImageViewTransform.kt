package photos.eyeq.xcrop.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.sqrt
import photos.eyeq.crop.model.MatrixDrawable
import photos.eyeq.xcrop.callback.TransformImageListener
import photos.eyeq.xcrop.ktx.readCenter
import photos.eyeq.xcrop.ktx.readCorners
import photos.eyeq.xcrop.model.SizeConst

/**
 * Image view that places its bitmap only through currentImageMatrix. Every change goes through
 * setImageMatrix, which refreshes the image corners and centre in view coordinates.
 */
open class ImageViewTransform constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    protected val currentImageMatrix = Matrix()

    /**
     * The bitmap's corners (lt, rt, rb, lb) and centre mapped through currentImageMatrix.
     */
    internal val currentImageCorners = FloatArray(SizeConst.CORNERS_SIZE)
    internal val currentImageCenter = FloatArray(SizeConst.CENTER_SIZE)

    private val initialImageCorners = FloatArray(SizeConst.CORNERS_SIZE)
    private val initialImageCenter = FloatArray(SizeConst.CENTER_SIZE)

    private val matrixValues = FloatArray(SizeConst.MATRIX_SIZE)
    private val inverseMatrix = Matrix()
    private val pivot = FloatArray(SizeConst.CENTER_SIZE)

    /**
     * View size without padding, set on layout.
     */
    protected var thisWidth = 0
        private set
    protected var thisHeight = 0
        private set

    private var isImageLaidOut = false

    var isFlipHorizontal: Boolean = false
        private set

    /**
     * No control flips vertically; kept for the crop params.
     */
    var isFlipVertically: Boolean = false
        private set

    var transformImageListener: TransformImageListener? = null

    init {
        scaleType = ImageView.ScaleType.MATRIX
    }

    /**
     * The MatrixDrawable keeps the bitmap's own pixel size, so view and bitmap scale agree, and
     * lets viewBitmap read it back. The next layout places the new image.
     */
    override fun setImageBitmap(bm: Bitmap?) {
        isImageLaidOut = false
        setImageDrawable(bm?.let { MatrixDrawable(it) })
        requestLayout()
    }

    val viewBitmap: Bitmap?
        get() = (drawable as? MatrixDrawable)?.bitmap

    fun isBitmapReady(): Boolean = isImageLaidOut && viewBitmap != null

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if ((changed || !isImageLaidOut) && drawable != null) {
            thisWidth = width - paddingLeft - paddingRight
            thisHeight = height - paddingTop - paddingBottom
            onImageLaidOut()
        }
    }

    /**
     * Called once the view has a size and a bitmap: reads the bitmap bounds and clears the flips,
     * since subclasses reset the matrix here.
     */
    protected open fun onImageLaidOut() {
        val drawable = drawable ?: return
        val rect = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        initialImageCorners.readCorners(rect)
        initialImageCenter.readCenter(rect)
        isFlipHorizontal = false
        isFlipVertically = false
        isImageLaidOut = true
    }

    override fun setImageMatrix(matrix: Matrix?) {
        super.setImageMatrix(matrix)
        if (matrix !== currentImageMatrix) {
            currentImageMatrix.set(matrix)
        }
        currentImageMatrix.mapPoints(currentImageCorners, initialImageCorners)
        currentImageMatrix.mapPoints(currentImageCenter, initialImageCenter)
    }

    /**
     * Length of the first matrix column, so rotation and flips don't change it.
     */
    val currentScale: Float
        get() {
            currentImageMatrix.getValues(matrixValues)
            return sqrt(matrixValues[Matrix.MSCALE_X].pow(2) + matrixValues[Matrix.MSKEW_Y].pow(2))
        }

    /**
     * Degrees in (-180, 180], read from the matrix column a horizontal flip leaves untouched, so
     * the matrix is rotate(angle) after the flip, as BitmapUtils.crop rebuilds it.
     */
    val currentAngle: Float
        get() {
            val yIndex = if (isFlipHorizontal) Matrix.MSKEW_Y else Matrix.MSKEW_X
            val xIndex = if (isFlipHorizontal) Matrix.MSCALE_Y else Matrix.MSCALE_X

            currentImageMatrix.getValues(matrixValues)

            val angle = Math.toDegrees(atan2(matrixValues[yIndex], matrixValues[xIndex]).toDouble()).toFloat()
            return if (isFlipVertically || angle == 0F) angle else -angle
        }

    fun postTranslate(deltaX: Float, deltaY: Float) {
        if (deltaX != 0f || deltaY != 0f) {
            currentImageMatrix.postTranslate(deltaX, deltaY)
            imageMatrix = currentImageMatrix
        }
    }

    /**
     * Scales by a factor around a point in view coordinates.
     */
    open fun postScale(deltaScale: Float, px: Float, py: Float) {
        if (deltaScale != 0f) {
            currentImageMatrix.postScale(deltaScale, deltaScale, px, py)
            imageMatrix = currentImageMatrix
            transformImageListener?.onScale(currentScale)
        }
    }

    fun postRotate(deltaAngle: Float, px: Float, py: Float) {
        if (deltaAngle != 0f) {
            currentImageMatrix.postRotate(deltaAngle, px, py)
            imageMatrix = currentImageMatrix
            transformImageListener?.onRotate(currentAngle)
        }
    }

    /**
     * Rotates in the image's own frame, around the image point under the view point (px, py).
     * A flipped frame turns the other way, so the angle is mirrored to keep its sense on screen.
     */
    fun preRotate(deltaAngle: Float, px: Float, py: Float) {
        if (deltaAngle == 0f || !currentImageMatrix.invert(inverseMatrix)) return
        pivot[0] = px
        pivot[1] = py
        inverseMatrix.mapPoints(pivot)
        val angle = if (isFlipHorizontal != isFlipVertically) -deltaAngle else deltaAngle
        currentImageMatrix.preRotate(angle, pivot[0], pivot[1])
        imageMatrix = currentImageMatrix
        transformImageListener?.onRotate(currentAngle)
    }

    /**
     * Mirrors the bitmap around its own vertical axis, so the image keeps its place and corners.
     */
    fun flipHorizontally() {
        if (!isBitmapReady()) return
        currentImageMatrix.preScale(-1f, 1f, initialImageCenter[0], initialImageCenter[1])
        isFlipHorizontal = !isFlipHorizontal
        imageMatrix = currentImageMatrix
    }
}
