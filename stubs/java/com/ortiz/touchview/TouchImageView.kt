// Stand-in for com.ortiz.touchview.TouchImageView (MikeOrtiz/TouchImageView, not served by Maven Central): a small zoomable ImageView (pinch and double-tap zoom, pan) through the image Matrix.
package com.ortiz.touchview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

class TouchImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    /** Lets a pinch go past the zoom limits (by SUPER_MULTIPLIER); it springs back when the pinch ends. */
    var isSuperZoomEnabled = true

    /** Zoom a double tap goes to from minScale; 0 means maxScale. The target is kept within the limits. */
    private var doubleTapScale = 0f
    private val minScale = 1f
    private val maxScale = 3f
    private var currentZoom = 1f

    /** Zoom and pan on top of the fitted (centre-inside) image. */
    private val zoomMatrix = Matrix()
    private val rect = RectF()
    private var userTouchListener: OnTouchListener? = null

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val lower = if (isSuperZoomEnabled) minScale / SUPER_MULTIPLIER else minScale
            val upper = if (isSuperZoomEnabled) maxScale * SUPER_MULTIPLIER else maxScale
            zoomTo(currentZoom * detector.scaleFactor, lower, upper, detector.focusX, detector.focusY)
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            zoomTo(currentZoom, minScale, maxScale, width / 2f, height / 2f)
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            applyMatrix()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            val target = if (currentZoom == minScale) (if (doubleTapScale == 0f) maxScale else doubleTapScale) else minScale
            zoomTo(target, minScale, maxScale, e.x, e.y)
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
        // Gestures are read first; a listener set by the caller then sees every event too.
        super.setOnTouchListener { view, event ->
            scaleDetector.onTouchEvent(event)
            if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
            userTouchListener?.onTouch(view, event)
            true
        }
    }

    override fun setOnTouchListener(listener: OnTouchListener?) {
        userTouchListener = listener
    }

    fun setDoubleTapScale(scale: Float) {
        doubleTapScale = scale
    }

    override fun setImageDrawable(drawable: Drawable?) {
        val old = this.drawable
        super.setImageDrawable(drawable)
        // An image of the same size (the hold-to-compare swap) keeps the zoom.
        if (old?.intrinsicWidth != drawable?.intrinsicWidth || old?.intrinsicHeight != drawable?.intrinsicHeight) resetZoom()
        else applyMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resetZoom()
    }

    /** Whether the zoomed image reaches past the left (direction < 0) or right (direction > 0) edge. */
    override fun canScrollHorizontally(direction: Int): Boolean {
        if (!imageRect()) return false
        return if (direction < 0) rect.left < -1f else rect.right > width + 1f
    }

    private fun resetZoom() {
        // zoomMatrix is null while the super constructor sets the first drawable.
        @Suppress("SENSELESS_COMPARISON")
        if (zoomMatrix == null) return
        currentZoom = 1f
        zoomMatrix.reset()
        applyMatrix()
    }

    private fun zoomTo(zoom: Float, lower: Float, upper: Float, focusX: Float, focusY: Float) {
        val target = zoom.coerceIn(lower, upper)
        val factor = target / currentZoom
        currentZoom = target
        zoomMatrix.postScale(factor, factor, focusX, focusY)
        applyMatrix()
    }

    /** Fitted image rect in view coordinates after zoomMatrix, in [rect]; false without an image or size. */
    private fun imageRect(): Boolean {
        val d = drawable ?: return false
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return false
        rect.set(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        fitMatrix().mapRect(rect)
        zoomMatrix.mapRect(rect)
        return true
    }

    private fun fitMatrix(): Matrix = Matrix().apply {
        setRectToRect(
            RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            Matrix.ScaleToFit.CENTER
        )
    }

    private fun applyMatrix() {
        if (!imageRect()) return
        // Keeps the image on screen: centred along a side that fits, edge to edge along one that doesn't.
        val dx = when {
            rect.width() <= width -> width / 2f - rect.centerX()
            rect.left > 0f -> -rect.left
            rect.right < width -> width - rect.right
            else -> 0f
        }
        val dy = when {
            rect.height() <= height -> height / 2f - rect.centerY()
            rect.top > 0f -> -rect.top
            rect.bottom < height -> height - rect.bottom
            else -> 0f
        }
        zoomMatrix.postTranslate(dx, dy)
        imageMatrix = Matrix(fitMatrix()).apply { postConcat(zoomMatrix) }
    }

    private companion object {
        const val SUPER_MULTIPLIER = 1.25f
    }
}
