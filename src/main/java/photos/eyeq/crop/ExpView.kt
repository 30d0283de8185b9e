/*
 * Draws a test scene that checks whether a draggable, axis-aligned crop square lies within a
 * rotated image quadrilateral. On each layout change, setupView centres an 800-pixel image square
 * and a 300-pixel crop square in the view, rotates the image corners by 15 degrees and runs the
 * bounds check. Dragging moves the crop square, refreshes its corner array and reruns the check.
 * onDraw then paints the shapes and a green or red indicator from the stored result. The remaining
 * helpers test points against polygons with the even-odd ray casting rule and format corner arrays
 * as text.
 */
package photos.eyeq.crop

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import java.util.Locale
import photos.eyeq.crop.ktx.isNotEmpty
import photos.eyeq.crop.ktx.contains
import photos.eyeq.crop.utils.MatrixUtils
import photos.eyeq.xcrop.ktx.readCorners
import kotlin.math.roundToInt

class ExpView(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    companion object {
        private const val imageSize = 800
        private const val cropSize = 300
        private const val touchRadius = 24f
        private const val pointRadius = 16f

        /**
         * Even-odd ray test: for every edge from vertex j to vertex i, it toggles the result when
         * the edge straddles the horizontal line through the point and crosses that line to the
         * right of the point. The straddle check runs first, so the division never sees two equal
         * y values. For the square (0,0),(10,0),(10,10),(0,10) and the point (5,5), only the right
         * edge (x=10) and the left edge (x=0) cross; 5<10 toggles once, so the point is inside.
         */
        private fun isPointInsidePolygon(
            numVertices: Int,
            shapeVertices: FloatArray,
            pointX: Float,
            pointY: Float
        ): Boolean {
            var isInside = false
            var i = 0
            var j = numVertices - 1
            while (i < numVertices) {
                val vertex1X = shapeVertices[i * 2]
                val vertex1Y = shapeVertices[i * 2 + 1]
                val vertex2X = shapeVertices[j * 2]
                val vertex2Y = shapeVertices[j * 2 + 1]

                if ((vertex1Y > pointY) != (vertex2Y > pointY) &&
                    pointX < (vertex2X - vertex1X) * (pointY - vertex1Y) / (vertex2Y - vertex1Y) + vertex1X
                ) {
                    isInside = !isInside
                }
                // Sets j to the current vertex before advancing i, so j always trails i, and the
                // first pass pairs the last vertex with the first.
                j = i++
            }
            return isInside
        }
    }


    private val viewRect = RectF()
    private val imageRect = RectF()
    /**
     * Image corners as x,y pairs. Unlike imageRect, these are rotated in setupView, so the green
     * outline and the bounds check use the tilted shape while imageRect stays axis-aligned.
     */
    private val imagePoints = FloatArray(8)
    private val cropRect = RectF()
    private val cropPoints = FloatArray(8)

    private val matrix = Matrix()

    private val tmpRect = RectF()
    private val drawRect = RectF()

    private val touchPoint = PointF()
    private val prevTouchPoint = PointF()

    private val mockImagePoints = floatArrayOf(
        // Top-Left
        200f, 100f,

        // Top-Right
        600f, 200f,

        // Bottom-Right
        500f, 600f,

        // Bottom-Left
        100f, 500f,
    )
    private val mockCropPoints = floatArrayOf(
        // Top-Left
        240f, 240f,

        // Top-Right
        500f, 240f,

        // Bottom-Right
        500f, 460f,

        // Bottom-Left
        240f, 460f,
    )

    private val whiteStroke by lazy { createStrokePaint(Color.WHITE) }
    private val whiteFill by lazy { createFillPaint(Color.WHITE) }
    private val redStroke by lazy { createStrokePaint(Color.RED) }
    private val redFill by lazy { createFillPaint(Color.RED) }
    private val greenStroke by lazy { createStrokePaint(Color.GREEN) }
    private val greenFill by lazy { createFillPaint(Color.GREEN) }
    private val grayStroke by lazy { createStrokePaint(Color.DKGRAY) }
    private val grayFill by lazy { createFillPaint(Color.DKGRAY) }


    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // Rebuilds the geometry only when size or position changed, which also puts a dragged crop
        // back in the centre.
        if (!changed) return
        setupView()
    }

    private fun setupView() {
        Log.i("ExpView", "setupView: ")

        viewRect.set(0f, 0f, width.toFloat(), height.toFloat())

        // imageSize / 2 is integer division added to a float centre; in a 1080-wide view the image
        // spans 140 to 940 and the crop spans 390 to 690.
        val imgLeft = viewRect.centerX() - imageSize / 2
        val imgTop = viewRect.centerY() - imageSize / 2
        imageRect.set(
            imgLeft, imgTop,
            imgLeft + imageSize, imgTop + imageSize
        )
        imagePoints.readCorners(imageRect)


        val cropLeft = viewRect.centerX() - cropSize / 2
        val cropTop = viewRect.centerY() - cropSize / 2
        cropRect.set(
            cropLeft, cropTop,
            cropLeft + cropSize, cropTop + cropSize
        )
        cropPoints.readCorners(cropRect)

        matrix.reset()
        // Only the image point array is rotated about the image centre; imageRect and the crop
        // corners are left unrotated.
        matrix.postRotate(15f, imageRect.centerX(), imageRect.centerY())
        matrix.mapPoints(imagePoints)
        checkCropBounds()



    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        if (event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_DOWN) {
            prevTouchPoint.set(event.x, event.y)
            return true
        }
        // Applies the finger delta to a copy of cropRect and commits it only if viewRect.contains
        // accepts the moved copy with offset 20. A rejected move leaves the crop, its corners and
        // isInBounds unchanged.
        if (event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_MOVE) {
            touchPoint.set(event.x, event.y)

            if (prevTouchPoint.isNotEmpty()) {
                val dx = touchPoint.x - prevTouchPoint.x
                val dy = touchPoint.y - prevTouchPoint.y
                tmpRect.set(cropRect)
                tmpRect.offset(dx, dy)
                if (viewRect.contains(tmpRect, offset = 20f)) {
                    cropRect.set(tmpRect)
                    cropPoints.readCorners(cropRect)
                    checkCropBounds()
                    postInvalidate()
                }
            }

            // Stored even after a rejected move, so the next delta is measured from the latest
            // finger position rather than from the last accepted one.
            prevTouchPoint.set(touchPoint)
            return true
        }
        if (event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_UP) {
            // Resets prevTouchPoint to (0,0), the value the move branch checks with isNotEmpty
            // before using it as a start point.
            prevTouchPoint.set(0f, 0f)
            return false
        }
        return false
    }

    private var isInBounds = false
    /**
     * Stores the result of MatrixUtils.isPointsInBounds for onDrawTouchResult, then logs how long
     * the call took in milliseconds with three decimals; 12,345 ns logs as 0.012.
     */
    private fun checkCropBounds() {
        val start = SystemClock.elapsedRealtimeNanos()
        isInBounds = MatrixUtils.isPointsInBounds(imagePoints, cropPoints)
        val elps = SystemClock.elapsedRealtimeNanos() - start
        val elapsedTimeText = String.format(Locale.ENGLISH, "%.3f", elps / 1_000_000f)
        Log.d("ExpView", "checkCropBounds: elps: $elapsedTimeText")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // imageRect stays empty until the first layout runs setupView, so nothing is drawn before
        // then.
        if (imageRect.isEmpty) return

        canvas.drawRect(imageRect, grayStroke)
        canvas.drawRect(cropRect, whiteStroke)


        drawPointLines(canvas, imagePoints, greenFill, greenStroke)

        if (touchPoint.isNotEmpty()) {
            canvas.drawCircle(touchPoint.x, touchPoint.y, touchRadius, whiteFill)
        }


        onDrawTouchResult(canvas)
    }

    private fun onDrawTouchResult(canvas: Canvas) {
        val fill = if (isInBounds) greenFill else redFill
        canvas.drawCircle(viewRect.centerX(), 75f, 32f, fill)
    }

    /**
     * Treats points as x,y pairs, drawing a dot at each vertex and a line to the next one, and
     * wraps the last pair to index 0 to close the outline. With eight floats, index 6 gives
     * nextIndex 8, which is past lastIndex 7, so it links back to the first corner.
     */
    private fun drawPointLines(
        canvas: Canvas,
        points: FloatArray,
        fill: Paint,
        stroke: Paint,
    ) {
        var index = 0


        while (index <= points.lastIndex) {

            var nextIndex = index + 2
            var nextNextIndex = nextIndex + 1


            if (nextIndex > points.lastIndex || nextNextIndex > points.lastIndex) {
                nextIndex = 0
                nextNextIndex = nextIndex + 1
            }


            val x1 = points[index]
            val y1 = points[index + 1]
            val x2 = points[nextIndex]
            val y2 = points[nextNextIndex]

            canvas.drawCircle(x1, y1, pointRadius, fill)
            canvas.drawLine(x1, y1, x2, y2, stroke)

            index += 2
        }
    }

    /**
     * Labels each pair by its start index in top-left, top-right, bottom-right, bottom-left order,
     * uses "Ups" past the fourth pair, and drops the final trailing space.
     */
    private fun getPrintString(array: FloatArray): String {
        var string = ""
        for (i in array.indices step 2) {
            val x = array[i]
            val y = array[i + 1]
            val key = when (i) {
                in 0 until 2 -> "LeftTop" // Top Left
                in 2 until 4 -> "RightTop" // Top Right
                in 4 until 6 -> "RightBottom" // Bottom Right
                in 6 until 8 -> "LeftBottom" // Bottom Left
                else -> "Ups"
            }
            string += "$key [x:${x.roundToInt()} y:${y.roundToInt()}] "
        }
        return string.dropLast(1)
    }


    private fun createStrokePaint(color: Int): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            strokeWidth = 4f
            style = Paint.Style.STROKE
        }
    }

    private fun createFillPaint(color: Int): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.FILL
        }
    }

    /**
     * Same even-odd ray test as the companion helper, but it derives the vertex count from the
     * array and rejects odd-length arrays or fewer than three vertices before looping.
     */
    private fun isPointInsideShape(
        pointX: Float,
        pointY: Float,
        shapeVertices: FloatArray
    ): Boolean {
        if (shapeVertices.size % 2 != 0 || shapeVertices.size < 6)
            throw IllegalArgumentException("Invalid number of points for the shape.")

        val numVertices = shapeVertices.size / 2
        var isInside = false

        var j = numVertices - 1
        for (i in 0 until numVertices) {
            val vertex1X = shapeVertices[i * 2]
            val vertex1Y = shapeVertices[i * 2 + 1]
            val vertex2X = shapeVertices[j * 2]
            val vertex2Y = shapeVertices[j * 2 + 1]

            if ((vertex1Y > pointY) != (vertex2Y > pointY) &&
                pointX < (vertex2X - vertex1X) * (pointY - vertex1Y) / (vertex2Y - vertex1Y) + vertex1X
            ) {
                isInside = !isInside
            }
            j = i
        }
        return isInside
    }

    /**
     * Returns true only when every crop vertex passes the even-odd test against the image polygon.
     * Edges between vertices are not tested, and the first vertex found outside ends the loop.
     */
    private fun isCropShapeInsideImage(
        imagePoints: FloatArray,
        cropPoints: FloatArray
    ): Boolean {

        if (imagePoints.size % 2 != 0 || cropPoints.size % 2 != 0 ||
            imagePoints.size < 6 || cropPoints.size < 6
        )
            throw IllegalArgumentException("Invalid number of points for the shapes.")

        val imagesPointCount = imagePoints.size / 2

        for (i in 0 until cropPoints.size / 2) {
            val cropVertexX = cropPoints[i * 2]
            val cropVertexY = cropPoints[i * 2 + 1]

            if (!isPointInsidePolygon(imagesPointCount, imagePoints, cropVertexX, cropVertexY)) {
                return false
            }
        }

        return true
    }
}
