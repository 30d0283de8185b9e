package photos.eyeq.xcrop.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import photos.eyeq.xcrop.R
import photos.eyeq.xcrop.callback.OverlayViewChangeListener
import photos.eyeq.xcrop.ktx.clipRectKtx
import photos.eyeq.xcrop.ktx.fetchColor
import photos.eyeq.xcrop.ktx.fetchDimen
import photos.eyeq.xcrop.ktx.fetchDimenFloat
import photos.eyeq.xcrop.ktx.readCorners

/**
 * Draws the dimmed surroundings, the crop frame with its grid and corner marks. A corner drag
 * resizes the frame; on release the frame is scaled back to fill its bounds and the listener gets
 * the scale (with its fixed point) and the new crop rect, so the image follows the frame.
 */
class OverlayView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    // area the crop frame may take: the view less padding and frame padding, set on layout
    private val frameBounds = RectF()

    private val cropViewRect = RectF()
    private val tempRect = RectF()
    private val cropCorners = FloatArray(8)

    private var targetAspectRatio = 0f

    /**
     * Four floats (x0, y0, x1, y1) for each inner grid line.
     */
    private val gridPoints = FloatArray((GRID_ROW + GRID_COLUMN) * 4)

    private val framePadding: Float by lazy { fetchDimenFloat(R.dimen.xcrop_frame_padding) }
    private val touchThreshold: Float by lazy { fetchDimenFloat(R.dimen.xcrop_corner_touch_threshold) }
    private val cornerLineLength: Float by lazy { fetchDimenFloat(R.dimen.xcrop_corner_touch_area_line_length) }
    private val frameMinSize: Float by lazy { fetchDimenFloat(R.dimen.xcrop_rect_min_size) }

    private var dimColor = 0
    private val framePaint = createStrokePaint()
    private val cornerPaint = createStrokePaint()
    private val gridPaint = createStrokePaint()

    private var currentTouchIndex = NO_INDEX

    private var listener: OverlayViewChangeListener? = null

    /**
     * The crop frame in view coordinates; setting it redraws and reports it to the listener.
     */
    var cropRect: RectF
        get() = cropViewRect
        set(value) {
            cropViewRect.set(value)
            updateGridPoints()
            postInvalidate()
            listener?.onCropRectUpdated(cropViewRect)
        }

    fun setOverlayViewChangeListener(listener: OverlayViewChangeListener) {
        this.listener = listener
    }

    /**
     * Reads the colours and stroke widths of the CropImageView attributes; the caller recycles
     * the array.
     */
    fun setupStyledAttributes(a: TypedArray) {
        dimColor = a.getColor(R.styleable.CropImageView_xcrop_dim_color, fetchColor(R.color.xcrop_dim_color))

        val frameStrokeWidth = a.getDimensionPixelSize(
            R.styleable.CropImageView_xcrop_frame_stroke_width, fetchDimen(R.dimen.xcrop_stroke_width)
        ).toFloat()
        val frameColor = a.getColor(R.styleable.CropImageView_xcrop_frame_color, fetchColor(R.color.xcrop_stroke_color))
        framePaint.strokeWidth = frameStrokeWidth
        framePaint.color = frameColor
        // corner marks are three times as thick as the frame
        cornerPaint.strokeWidth = frameStrokeWidth * 3
        cornerPaint.color = frameColor

        gridPaint.strokeWidth = a.getDimensionPixelSize(
            R.styleable.CropImageView_xcrop_grid_stroke_width, fetchDimen(R.dimen.xcrop_stroke_width) / 2
        ).toFloat()
        gridPaint.color = a.getColor(R.styleable.CropImageView_xcrop_grid_color, fetchColor(R.color.ucrop_color_default_crop_grid))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            frameBounds.set(
                paddingLeft + framePadding,
                paddingTop + framePadding,
                width - paddingRight - framePadding,
                height - paddingBottom - framePadding
            )
            // a ratio set before layout builds the frame now
            if (targetAspectRatio != 0f) {
                setupCropBounds()
            }
        }
    }

    /**
     * Rebuilds the frame for the ratio (width / height), centred in its bounds; before layout the
     * ratio is only kept.
     */
    fun setTargetAspectRatio(targetAspectRatio: Float) {
        this.targetAspectRatio = targetAspectRatio
        if (frameBounds.isEmpty) return
        setupCropBounds()
    }

    private fun setupCropBounds() {
        // The frame takes the full bounds width unless its height doesn't fit, then the full height.
        var width = frameBounds.width()
        var height = width / targetAspectRatio
        if (height > frameBounds.height()) {
            height = frameBounds.height()
            width = height * targetAspectRatio
        }
        val left = frameBounds.centerX() - width / 2f
        val top = frameBounds.centerY() - height / 2f
        cropRect = RectF(left, top, left + width, top + height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (cropViewRect.isEmpty) return

        // dim everything outside the frame
        canvas.save()
        canvas.clipRectKtx(cropViewRect)
        canvas.drawColor(dimColor)
        canvas.restore()

        canvas.drawLines(gridPoints, gridPaint)
        canvas.drawRect(cropViewRect, framePaint)

        // Thick frame with the middle of every side clipped out leaves the corner marks.
        canvas.save()
        tempRect.set(cropViewRect)
        tempRect.inset(cornerLineLength, -cornerLineLength)
        canvas.clipRectKtx(tempRect)
        tempRect.set(cropViewRect)
        tempRect.inset(-cornerLineLength, cornerLineLength)
        canvas.clipRectKtx(tempRect)
        canvas.drawRect(cropViewRect, cornerPaint)
        canvas.restore()
    }

    /**
     * Only a touch near a corner is taken; any other gesture goes on to the image below.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (cropViewRect.isEmpty) return false

        val x = min(max(event.x, frameBounds.left), frameBounds.right)
        val y = min(max(event.y, frameBounds.top), frameBounds.bottom)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                currentTouchIndex = getCurrentTouchIndex(event.x, event.y)
                return currentTouchIndex != NO_INDEX
            }

            MotionEvent.ACTION_MOVE -> if (event.pointerCount == 1 && currentTouchIndex != NO_INDEX) {
                updateCropViewRect(x, y)
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (currentTouchIndex != NO_INDEX) {
                currentTouchIndex = NO_INDEX
                scaleFrame()
                return true
            }
        }
        return false
    }

    /**
     * Index of the corner (lt 0, rt 1, rb 2, lb 3) nearest to the touch within the threshold, or
     * NO_INDEX.
     */
    private fun getCurrentTouchIndex(touchX: Float, touchY: Float): Int {
        cropCorners.readCorners(cropViewRect)
        var closestIndex = NO_INDEX
        var closestDistance = touchThreshold
        for (i in 0 until 4) {
            val distance = sqrt((touchX - cropCorners[i * 2]).pow(2) + (touchY - cropCorners[i * 2 + 1]).pow(2))
            if (distance < closestDistance) {
                closestDistance = distance
                closestIndex = i
            }
        }
        return closestIndex
    }

    /**
     * Moves the touched corner; an axis that would get smaller than the minimum size keeps its
     * edges.
     */
    private fun updateCropViewRect(touchX: Float, touchY: Float) {
        when (currentTouchIndex) {
            0 -> tempRect.set(touchX, touchY, cropViewRect.right, cropViewRect.bottom)
            1 -> tempRect.set(cropViewRect.left, touchY, touchX, cropViewRect.bottom)
            2 -> tempRect.set(cropViewRect.left, cropViewRect.top, touchX, touchY)
            3 -> tempRect.set(touchX, cropViewRect.top, cropViewRect.right, touchY)
            else -> return
        }

        val widthOk = tempRect.width() >= frameMinSize
        val heightOk = tempRect.height() >= frameMinSize

        cropViewRect.set(
            if (widthOk) tempRect.left else cropViewRect.left,
            if (heightOk) tempRect.top else cropViewRect.top,
            if (widthOk) tempRect.right else cropViewRect.right,
            if (heightOk) tempRect.bottom else cropViewRect.bottom
        )

        if (widthOk || heightOk) {
            updateGridPoints()
            postInvalidate()
        }
    }

    /**
     * Scales the frame to fill its bounds, centred. The image gets the same map: a scale around
     * the point it leaves in place, p = (newCenter - scale * oldCenter) / (1 - scale). A frame
     * that already fills one side (scale 1) stays where it is.
     */
    private fun scaleFrame() {
        val scale = min(
            frameBounds.width() / cropViewRect.width(),
            frameBounds.height() / cropViewRect.height()
        )
        if (scale != 1f) {
            val newWidth = cropViewRect.width() * scale
            val newHeight = cropViewRect.height() * scale
            val left = frameBounds.centerX() - newWidth / 2f
            val top = frameBounds.centerY() - newHeight / 2f

            val pointX = (frameBounds.centerX() - scale * cropViewRect.centerX()) / (1f - scale)
            val pointY = (frameBounds.centerY() - scale * cropViewRect.centerY()) / (1f - scale)
            // The preview is padded by framePadding and scales around a point in its padding-free
            // coordinates.
            listener?.onScaleChange(scale, pointX - framePadding, pointY - framePadding)

            cropViewRect.set(left, top, left + newWidth, top + newHeight)
        }
        cropRect = cropViewRect
    }

    /**
     * Inner lines at equal steps: GRID_ROW horizontal, then GRID_COLUMN vertical.
     */
    private fun updateGridPoints() {
        var index = 0
        for (i in 0 until GRID_ROW) {
            val y = cropViewRect.top + cropViewRect.height() * ((i + 1f) / (GRID_ROW + 1f))
            gridPoints[index++] = cropViewRect.left
            gridPoints[index++] = y
            gridPoints[index++] = cropViewRect.right
            gridPoints[index++] = y
        }
        for (i in 0 until GRID_COLUMN) {
            val x = cropViewRect.left + cropViewRect.width() * ((i + 1f) / (GRID_COLUMN + 1f))
            gridPoints[index++] = x
            gridPoints[index++] = cropViewRect.top
            gridPoints[index++] = x
            gridPoints[index++] = cropViewRect.bottom
        }
    }

    private fun createStrokePaint(): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        return paint
    }

    companion object {
        // number of inner grid lines in each direction
        private const val GRID_ROW = 2
        private const val GRID_COLUMN = 2

        private const val NO_INDEX = -1
    }
}
