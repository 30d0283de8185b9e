/*
 * Draws a crop frame over an image and lets the user reshape it by dragging its corners or report
 * pans when dragging elsewhere. Layout fills frameBounds and the edge touch ranges. setAspectRatio
 * then builds cropRect, and initOverlay repeats that step if the ratio arrived before layout, so
 * the two can come in either order. Image geometry comes in through setImageRect and
 * setImagePoints, offset by viewPadding. Corner drags are checked against imagePoints and
 * frameMinSize before cropRect changes. On release, or when a drag reaches an edge range,
 * scaleFrame refits cropRect centered in frameBounds and tells the listener the scale factor and
 * the old center.
 */
package photos.eyeq.crop.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.util.Range
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import photos.eyeq.crop.callback.OverlayListener
import photos.eyeq.crop.ktx.isValid
import photos.eyeq.crop.ktx.isNotEmpty
import photos.eyeq.crop.ktx.round
import photos.eyeq.crop.ktx.read
import photos.eyeq.crop.ktx.readAndResize
import photos.eyeq.crop.utils.MatrixUtils
import photos.eyeq.crop.utils.TouchUtils
import photos.eyeq.xcrop.R
import photos.eyeq.xcrop.ktx.clipRectKtx
import photos.eyeq.xcrop.ktx.isNotEmpty
import photos.eyeq.xcrop.ktx.round
import photos.eyeq.xcrop.ktx.readCorners
import photos.eyeq.xcrop.ktx.fetchColor
import photos.eyeq.xcrop.ktx.fetchDimen
import photos.eyeq.xcrop.ktx.fetchDimenFloat

/**
 * Overlay view which draws the crop frame and grid.
 * Also supports crop frame resize and scale.
 */
class OverlayView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Whole view in its own coordinates, reset on every layout change and used as the source for
     * frameBounds.
     */
    private val viewRect = RectF()

    // setup after view layout
    private val frameBounds = RectF()

    // aspect ratio of the crop frame
    private var aspectRatio = 0f

    // rotation of the image
    private var imageRotation = 0f

    /**
     * Larger of left and top padding; it is used both to inset frameBounds and to shift incoming
     * image coordinates into overlay space.
     */
    private var viewPadding = 0f

    /**
     * True between ACTION_DOWN and ACTION_UP/CANCEL; it switches the dim color and turns the grid
     * lines and border on.
     */
    private var drawGrid = false

    /**
     * Four floats per line (x0, y0, x1, y1) for Canvas.drawLines; with both grid constants at 2
     * this is 16 floats, which is exactly the four lines createFrameGrid writes.
     */
    private val gridPoints = FloatArray(GRID_COLUMN * GRID_ROW * 4)

    /**
     * Resource values are lazy so they are read through the view's context only on first use, not
     * during construction.
     */
    private val touchInset: Float by lazy { fetchDimenFloat(R.dimen.crop_touch_inset) }
    private val touchThreshold: Float by lazy { fetchDimenFloat(R.dimen.crop_touch_threshold) }
    private val frameMinSize: Float by lazy { fetchDimenFloat(R.dimen.xcrop_rect_min_size) }
    private val framePointRadius: Float by lazy { fetchDimenFloat(R.dimen.crop_frame_point_size) }
    private val frameStrokeSize: Float by lazy { fetchDimenFloat(R.dimen.crop_frame_stroke_size) }
    private val dimMoveColor: Int by lazy { fetchColor(R.color.crop_dim_move_color) }
    private val dimStayColor: Int by lazy { fetchColor(R.color.crop_dim_stay_color) }
    private val frameStrokeColor: Int by lazy { fetchColor(R.color.crop_stroke_color) }

    // rect showing in view
    private val cropRect = RectF()

    /**
     * Eight floats, which fits four x/y corner pairs.
     */
    private val cropPoints = FloatArray(8)

    /**
     * Scratch rect and corner array reused for each candidate frame in a drag, so move events
     * allocate no new objects.
     */
    private val tmpRect = RectF()
    private val tmpPoints = FloatArray(8)

    /**
     * Corner or edge number from TouchUtils for the current gesture; NO_INDEX means the drag pans
     * instead of resizing.
     */
    private var touchPositionIndex = NO_INDEX

    /**
     * During a pan this holds the previous event position, so each move yields the delta since the
     * last event; during a resize it holds the clamped finger position.
     */
    private val touchPoint = PointF()

    // image rect in overlay space
    private val imageRect = RectF()

    // current draw image points
    private val imagePoints = FloatArray(8)

    private val cornerTouchLine: Int by lazy { fetchDimen(R.dimen.xcrop_corner_touch_area_line_length) }
    /**
     * Built lazily because it needs touchThreshold, which is itself a lazy resource read.
     */
    private val touchUtils: TouchUtils by lazy { TouchUtils(touchThreshold) }

    /**
     * Reused output objects handed to the listener; the listener receives the same instances on
     * every call.
     */
    private val scalePoint = PointF()
    private val movePoint = PointF()

    /**
     * Both paints depend on lazy dimensions and colors, so they are created on first draw.
     */
    private val framePaint by lazy { createStrokePaint(frameStrokeColor) }
    private val framePointPaint by lazy { createFillPaint(Color.WHITE) }

    private var listener: OverlayListener? = null

    /**
     * touch areas near the view edges, set on layout
     */
    private lateinit var leftGap : Range<Float>
    /**
     * These are lateinit and are only read during a resize drag. That drag needs a non-empty
     * cropRect, which exists only after initOverlay has run, so the ranges are set by then.
     */
    private lateinit var topGap : Range<Float>
    private lateinit var rightGap : Range<Float>
    private lateinit var bottomGap : Range<Float>

    fun setListener(listener: OverlayListener) {
        this.listener = listener
    }

    /**
     * The overlay geometry is rebuilt only when the bounds actually change, so a repeated layout
     * pass keeps the user's current frame.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            initOverlay()
        }
    }

    /**
     * Must run before any frame can be built, because initFrame returns early while frameBounds is
     * still empty.
     */
    private fun initOverlay() {

        viewRect.set(0f, 0f, width.toFloat(), height.toFloat())
        // calculate crop frame bounds to consider padding if any
        viewPadding = maxOf(paddingLeft.toFloat(), paddingTop.toFloat())

        // The frame may only occupy the view area inset by viewPadding.
        frameBounds.readAndResize(viewRect, viewPadding)

        // android.util.Range.contains is inclusive at both ends. A touch clamped to exactly
        // touchInset in onTouchEvent therefore still falls inside leftGap or topGap, so dragging
        // to an edge always triggers scaleFrame.
        leftGap = Range(0f, touchInset)
        topGap = Range(0f, touchInset)
        rightGap = Range(width - touchInset, width.toFloat())
        bottomGap = Range(height - touchInset, height.toFloat())

        // if aspect ratio is already set, build initial crop frame;
        // else frame might draw later
        if (aspectRatio != 0f) {
            // Replays a ratio that was set before the view had a size.
            setAspectRatio(aspectRatio)
        }
    }

    /**
     * build initial crop frame based on view bounds
     * call after aspect ratio and crop frame boundary is ready
     */
    fun setAspectRatio(aspectRatio: Float) {
        // Storing the ratio first matters: if frameBounds is still empty, initFrame does nothing
        // and initOverlay later rebuilds the frame from this stored value.
        this.aspectRatio = aspectRatio
        initFrame()
    }

    /**
     * whether showing grid on top of crop view
     */
    fun setShowGrid(show: Boolean) {
        // postInvalidate lets this be called from any thread.
        drawGrid = show
        postInvalidate()
    }

    /**
     * internal image rect setter
     * map from draw image to overlay space
     */
    fun setImageRect(rect: RectF, rotation: Float) {
        // Offsets the incoming image rect by viewPadding into overlay coordinates; it does not
        // redraw, so the next invalidation picks it up.
        imageRect.read(rect, add = viewPadding)
        imageRotation = rotation
    }

    /**
     * imagePoints are the corner points that corner drags are checked against in isPointInBounds
     * and MatrixUtils.isPointsInBounds.
     */
    fun setImagePoints(corners: FloatArray, rotation: Float) {
        imagePoints.read(corners, viewPadding, 3f)
        imageRotation = rotation
    }

    /**
     * init crop frame based on crop frame bounds and aspect ratio
     */
    private fun initFrame() {

        // Without layout there is nothing to fit into; the stored aspectRatio is applied again
        // from initOverlay.
        if (frameBounds.isEmpty) {
            return
        }
        Log.d("OverlayView", "initFrame: frameBounds:$frameBounds")

        // frame bounds width and height
        val width = frameBounds.width()
        val height = frameBounds.height()

        // calculate ratio initial width and height
        val centerWidth = (height * aspectRatio).roundToInt()
        // Each value is the size the other side would need to keep aspectRatio at full extent:
        // full-height width and full-width height.
        val centerHeight = (width / aspectRatio).roundToInt()
        Log.v(
            "OverlayView", "initBounds: " + "width:" + centerWidth + " height:" + centerHeight
                    + " aspectRatio:" + aspectRatio
        )

        // The frame fills one axis of frameBounds completely and is centered on the other; every
        // edge is shifted by viewPadding so it lands in view coordinates.
        val left: Float
        val top: Float
        val right: Float
        val bottom: Float

        // init frame based on frame bounds width and height
        if (centerWidth >= width) {

            // Example: bounds 1000x800 with ratio 1.5 give centerWidth 1200 ≥ 1000, so the frame
            // spans the full width. centerHeight = round(666.67) = 667 and the offset is
            // round(66.5) = 67. That gives top = 67 + padding and bottom = 734 + padding.
            val centerOffset = ((height - centerHeight) / 2.0f).roundToInt().toFloat()

            Log.v(
                "OverlayView", "initBounds: " + "width based"
            )

            top = centerOffset + viewPadding
            bottom = centerHeight + centerOffset + viewPadding

            left = viewPadding
            right = width + viewPadding

        } else if (centerHeight >= height) {

            // Height-based case: for example, bounds 1000x800 with ratio 1.0 give centerWidth 800
            // < 1000 and centerHeight 1000 ≥ 800. The frame is then 800 wide with a left offset of
            // 100.
            val centerOffset = ((width - centerWidth) / 2.0f).roundToInt().toFloat()

            left = centerOffset + viewPadding
            right = centerWidth + centerOffset + viewPadding

            top = viewPadding
            bottom = height + viewPadding

        } else {
            // Reached only when neither rounded size reaches its bound.
            throw RuntimeException()
        }

        cropRect.set(left, top, right, bottom)
        Log.v("OverlayView", "initFrame: $cropRect")
        postInvalidate()

        // The listener gets cropRect itself, not a copy, so later edits to the frame change the
        // object it was given.
        listener?.onRectInit(cropRect)
    }

    /**
     * Extra rectangle drawn in yellow; like the image rect, it is offset by viewPadding into
     * overlay space.
     */
    private val drawRect = RectF()

    fun drawRect(rect: RectF) {
        drawRect.read(rect, add = viewPadding)
        postInvalidate()
    }

    /**
     * The caller's array is kept by reference, so later changes to it show up on the next draw.
     */
    private var drawPointsArray: FloatArray? = null

    fun drawPoints(array: FloatArray) {
        drawPointsArray = array
        postInvalidate()
    }

    /**
     * Frame and dimming are drawn first, so the center lines and extra points from drawHighLight
     * appear on top of them.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawFrame(canvas)

        drawHighLight(canvas)
    }

    /**
     * draw frame around the crop rect
     * draw grid if needed
     */
    private fun drawFrame(canvas: Canvas) {

        // The grid and border are drawn only while a finger is down, and before the dim fill.
        if (drawGrid) {
            createFrameGrid()

            // draw inner grid
            canvas.drawLines(gridPoints, framePaint)

            // draw frame border
            canvas.drawRect(cropRect, framePaint)
        }

        // draw edge color out side frame
        canvas.save()
        // save/restore limits this clip to the dim fill, so the corner circles drawn next are not
        // clipped.
        canvas.clipRectKtx(cropRect)
        if (drawGrid) {
            canvas.drawColor(dimMoveColor)
        } else {
            canvas.drawColor(dimStayColor)
        }
        canvas.restore()

        // draw corner points
        canvas.drawCircle(cropRect.left, cropRect.top, framePointRadius, framePointPaint)
        // Circles are centered on the corners, so half of each dot lies outside cropRect.
        canvas.drawCircle(cropRect.right, cropRect.top, framePointRadius, framePointPaint)
        canvas.drawCircle(cropRect.left, cropRect.bottom, framePointRadius, framePointPaint)
        canvas.drawCircle(cropRect.right, cropRect.bottom, framePointRadius, framePointPaint)
    }

    /**
     * White cross through the view center, drawn on every frame whatever the crop state.
     */
    private val highLightPaint by lazy { createStrokePaint(Color.WHITE) }

    private val imagePaint by lazy { createStrokePaint(Color.YELLOW) }

    private val drawRectPaint by lazy { createStrokePaint(Color.YELLOW) }

    /**
     * Its stroke width is overwritten in drawHighLight before each use.
     */
    private val drawPointsPaint by lazy { createStrokePaint(Color.RED) }

    private fun drawHighLight(canvas: Canvas) {

        // Midlines use the full view size, not frameBounds, so with padding they pass through the
        // center of the whole view.
        val halfWidth = width / 2f
        val halfHeight = height / 2f
        canvas.drawLine(halfWidth, 0f, halfWidth, height.toFloat(), highLightPaint)
        canvas.drawLine(0f, halfHeight, width.toFloat(), halfHeight, highLightPaint)

        // With the paint's default cap, drawPoints renders each point as a square whose side is
        // the stroke width; setting the width to twice framePointRadius matches the corner dot
        // diameter.
        drawPointsPaint.strokeWidth = framePointRadius * 2
        if (drawRect.isNotEmpty()) {
            canvas.drawRect(drawRect, drawRectPaint)
        }
        drawPointsArray?.let { canvas.drawPoints(it, drawPointsPaint) }
        // The imported isValid extension decides whether imagePoints is drawn.
        if (imagePoints.isValid) {
            canvas.drawPoints(imagePoints, drawPointsPaint)
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * touch event
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // No frame exists until layout and an aspect ratio have both been supplied, so touches are
        // refused and the gesture falls through.
        if (cropRect.isEmpty) {
            return false
        }
        // Event coordinates are relative to this view, the same space as cropRect.
        val touchX = event.x
        val touchY = event.y

        // down
        if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            // Returning true on DOWN is what makes the system deliver the MOVE and UP events of
            // this gesture.
            touchPositionIndex = touchUtils.getTouchIndex(cropRect, touchX, touchY)
            // remember the start point of the move
            touchPoint.set(touchX, touchY)
            // The grid flag is set without an invalidate, so the grid first appears on the next
            // redraw, such as the one after a resize or pan.
            drawGrid = true
            return true
        }

        // move with single finger
        if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE && event.pointerCount == 1) {

            // The finger is clamped inward by touchInset on each side, so a resize never follows
            // it past the touch ranges near the view edge.
            if (touchPositionIndex != NO_INDEX) {
                // resize frame if frame has been touched
                touchPoint.set(
                    min(max(touchX, touchInset), width - touchInset),
                    min(max(touchY, touchInset), height - touchInset)
                )
                // The clamped position goes in; updateCropViewRect also rounds it in place.
                updateCropViewRect(touchPoint)
                return true
            } else {
                // move frame if frame isn't touched

                // calculate move delta
                val dx = touchX - touchPoint.x
                // Delta since the previous MOVE, not since DOWN: touchPoint is overwritten below.
                val dy = touchY - touchPoint.y
                // update touch point for next move event

                touchPoint.set(touchX, touchY)

                // A zero delta is filtered out so the listener sees only real motion.
                movePoint.set(dx, dy)

                if (movePoint.isNotEmpty()) {
                    postInvalidate()
                    listener?.onMove(movePoint)
                }
            }
        }

        // up
        if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP ||
            (event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
            // reset touch index when fingers up
            touchPositionIndex = NO_INDEX
            // Cleared so that a stale position cannot produce a delta in the next gesture.
            touchPoint.set(NO_POSITION, NO_POSITION)
            drawGrid = false

            // fit frame back into frame bounds
            scaleFrame()
        }

        // Pan moves and UP/CANCEL still return false after acting on the event.
        return false
    }

    /**
     * Moves only the dragged corner, for indices 1 to 4. Each axis of the new corner is accepted
     * separately: it is tested together with the unchanged coordinate of the neighbor that shares
     * that edge. The whole candidate is then kept only if it meets frameMinSize and its corners
     * pass the imagePoints check.
     */
    private fun updateCropViewRect(touch: PointF) {
        // Rounding in place changes the caller's touchPoint too.
        touch.round()
        tmpRect.set(cropRect)
        when (touchPositionIndex) {
            // top left corner
            1 -> {
                // Top-left: the new left is tested at the bottom-left corner it would create, and
                // the new top at the top-right corner, so the frame can still slide along one axis
                // when the other is blocked.
                val hasLeft = isPointInBounds(touch.x, cropRect.bottom)
                val hasTop = isPointInBounds(cropRect.right, touch.y)
                val left = if (hasLeft) touch.x else cropRect.left
                val top = if (hasTop) touch.y else cropRect.top
                tmpRect.set(left, top, cropRect.right, cropRect.bottom)
            }

            // top right corner
            2 -> {
                // Top-right: the new top is tested against the left x and the new right against
                // the bottom y, the two corners that move with it.
                val hasTop = isPointInBounds(cropRect.left, touch.y)
                val hasRight = isPointInBounds(touch.x, cropRect.bottom)
                val top = if (hasTop) touch.y else cropRect.top
                val right = if (hasRight) touch.x else cropRect.right
                tmpRect.set(cropRect.left, top, right, cropRect.bottom)
            }

            // bottom right corner
            3 -> {
                // Bottom-right: new right paired with top, new bottom paired with left.
                val hasRight = isPointInBounds(touch.x, cropRect.top)
                val hasBottom = isPointInBounds(cropRect.left, touch.y)
                val right = if (hasRight) touch.x else cropRect.right
                val bottom = if (hasBottom) touch.y else cropRect.bottom
                tmpRect.set(cropRect.left, cropRect.top, right, bottom)
            }

            // bottom left corner
            4 -> {
                // Bottom-left: new left paired with top, new bottom paired with right.
                val hasLeft = isPointInBounds(touch.x, cropRect.top)
                val hasBottom = isPointInBounds(cropRect.right, touch.y)
                val left = if (hasLeft) touch.x else cropRect.left
                val bottom = if (hasBottom) touch.y else cropRect.bottom
                tmpRect.set(left, cropRect.top, cropRect.right, bottom)
            }
            else -> return
        }
        // Whole-pixel edges keep the min-size test and the corner test from failing by fractions.
        tmpRect.round()
        tmpPoints.readCorners(tmpRect)
        // If this check fails, cropRect and the listener stay unchanged, but the edge check below
        // still runs.
        if (tmpRect.width() >= frameMinSize && tmpRect.height() >= frameMinSize &&
            MatrixUtils.isPointsInBounds(imagePoints, tmpPoints)) {
            cropRect.set(tmpRect)
            postInvalidate()
            listener?.onRectUpdate(cropRect)
        }
        // Tests the finger position, not the frame edges: reaching the inset band near any view
        // edge refits the frame into frameBounds during the drag.
        if (leftGap.contains(touch.x) ||
            rightGap.contains(touch.x) ||
            topGap.contains(touch.y) ||
            bottomGap.contains(touch.y)) {
            scaleFrame()
        }
    }

    /**
     * Variant that also handles edge indices 5 to 8 (left, top, right, bottom). It checks the
     * minimum size per axis and clamps against imageRect instead of imagePoints.
     */
    private fun updateCropViewRect2(touchX: Float, touchY: Float) {
        tmpRect.set(cropRect)

        // For corners 1 to 4 the finger sets both coordinates of that corner directly; for edges 5
        // to 8 it sets only the one coordinate of that side.
        when (touchPositionIndex) {
            1 -> tmpRect.set(touchX, touchY, cropRect.right, cropRect.bottom)
            2 -> tmpRect.set(cropRect.left, touchY, touchX, cropRect.bottom)
            3 -> tmpRect.set(cropRect.left, cropRect.top, touchX, touchY)
            4 -> tmpRect.set(touchX, cropRect.top, cropRect.right, touchY)

            // Edge drags change one side only: 5 is left, 6 top, 7 right, 8 bottom.
            5 -> tmpRect.set(touchX, cropRect.top, cropRect.right, cropRect.bottom)
            6 -> tmpRect.set(cropRect.left, touchY, cropRect.right, cropRect.bottom)
            7 -> tmpRect.set(cropRect.left, cropRect.top, touchX, cropRect.bottom)
            8 -> tmpRect.set(cropRect.left, cropRect.top, cropRect.right, touchY)

            else -> return
        }

        // make sure height not smaller than min height
        val heightOk = tmpRect.height() >= frameMinSize
        // make sure width not smaller then min width
        val widthOk = tmpRect.width() >= frameMinSize

        // An axis that would fall below frameMinSize keeps both of its old edges, so the other
        // axis can still change.
        var left = if (widthOk) tmpRect.left else cropRect.left
        var top = if (heightOk) tmpRect.top else cropRect.top
        var right = if (widthOk) tmpRect.right else cropRect.right
        var bottom = if (heightOk) tmpRect.bottom else cropRect.bottom

        // An edge may overshoot the image by up to STROKE_OFFSET; beyond that it snaps exactly
        // onto the image edge. For example, with imageRect.left = 100, a left of 95 is kept and 93
        // becomes 100.
        if (left < (imageRect.left - STROKE_OFFSET)) left = imageRect.left
        if (top < (imageRect.top - STROKE_OFFSET)) top = imageRect.top
        if (right > (imageRect.right + STROKE_OFFSET)) right = imageRect.right
        if (bottom > (imageRect.bottom + STROKE_OFFSET)) bottom = imageRect.bottom

        cropRect.set(left, top, right, bottom)

        // cropRect has already been written above even when neither axis passed; in that case no
        // redraw or callback is issued.
        if (heightOk || widthOk) {
            postInvalidate()
            listener?.onRectUpdate(cropRect)
        }

        // Unlike updateCropViewRect, this tests the resulting frame edges rather than the finger
        // position.
        if (leftGap.contains(left) ||
            topGap.contains(top) ||
            rightGap.contains(right) ||
            bottomGap.contains(bottom)) {
            scaleFrame()
        }
    }

    /**
     * Delegates to MatrixUtils with the current imagePoints.
     */
    private fun isPointInBounds(x: Float, y: Float): Boolean {
        return MatrixUtils.isPointInBounds(imagePoints, x, y)
    }

    /**
     * scale crop frame to fit frame bounds, centered
     */
    private fun scaleFrame() {
        // calculate scale factor to fit into frame bounds
        val scale = min(frameBounds.width() / cropRect.width(),
            frameBounds.height() / cropRect.height())

        // fit crop frame into frame bounds
        val newWidth = cropRect.width() * scale
        // The scale is the smaller of the two bound-to-frame ratios, so the frame keeps its shape
        // and fills one axis of frameBounds. For example, bounds 1000x800 and a 500x200 frame give
        // min(2, 4) = 2, which yields a 1000x400 frame.
        val newHeight = cropRect.height() * scale

        val centerX = frameBounds.centerX()
        val centerY = frameBounds.centerY()

        // calculate frame position
        val left = centerX - newWidth * 0.5f
        val top = centerY - 0.5f * newHeight

        // The old center is captured before cropRect is replaced and has viewPadding removed, so
        // onScale gets it in the same padding-free space the image rects arrive in.
        scalePoint.set(cropRect.centerX() - viewPadding, cropRect.centerY() - viewPadding)
        cropRect.set(
            left,
            top,
            newWidth + left,
            newHeight + top
        )
        // onRectUpdate receives the refitted rect before onScale reports the factor and the old
        // center.
        listener?.onRectUpdate(cropRect)
        listener?.onScale(scale, scalePoint)
        postInvalidate()
    }

    /**
     * fill this.gridPoints array with those lines
     */
    private fun createFrameGrid() {

        // Skipping an empty rect leaves the previous grid coordinates in place.
        if (cropRect.isEmpty) {
            return
        }

        // horizontal grid lines
        var index = 0
        // Lines sit at (i + 1) / (GRID_ROW + 1) of the height: with GRID_ROW = 2 that is 1/3 and
        // 2/3, giving three bands.
        for (i in 0 until GRID_ROW) {
            gridPoints[index++] = cropRect.left
            gridPoints[index++] = (
                    cropRect.height() * ((i + 1.0f) / (GRID_ROW + 1.0f)) + cropRect.top
                        )
            gridPoints[index++] = cropRect.right
            gridPoints[index++] = (
                    cropRect.height() * ((i + 1.0f) / (GRID_ROW + 1.0f)) + cropRect.top
                        )
        }

        // vertical grid lines
        for (i in 0 until GRID_COLUMN) {
            // Vertical lines use the same fractions of the width and continue filling after the
            // horizontal lines' floats.
            gridPoints[index++] = cropRect.width() * ((i + 1.0f) / (GRID_COLUMN + 1.0f)) + cropRect.left
            gridPoints[index++] = cropRect.top
            gridPoints[index++] = cropRect.width() * ((i + 1.0f) / (GRID_COLUMN + 1.0f)) + cropRect.left
            gridPoints[index++] = cropRect.bottom
        }
    }

    /**
     * create a stroke paint
     */
    private fun createStrokePaint(color: Int): Paint {
        // The stroke width comes from a lazy dimension, so the first paint created triggers that
        // resource read.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        paint.strokeWidth = frameStrokeSize
        paint.style = Paint.Style.STROKE
        return paint
    }

    /**
     * Fill style with no stroke width, used for the solid corner dots.
     */
    private fun createFillPaint(color: Int): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        paint.style = Paint.Style.FILL
        return paint
    }

    companion object {

        private const val STROKE_WIDTH = 3f

        // tolerance beyond the image rect before the frame is clamped
        private const val STROKE_OFFSET = 6f

        // number of inner grid lines in each direction
        private const val GRID_ROW = 2
        /**
         * Together with GRID_ROW this gives a 3x3 grid.
         */
        private const val GRID_COLUMN = 2

        /**
         * Sentinels: NO_INDEX means no corner was grabbed, and NO_POSITION marks touchPoint as
         * cleared after a gesture.
         */
        private const val NO_INDEX = -1
        private const val NO_POSITION = -1f
    }

}
