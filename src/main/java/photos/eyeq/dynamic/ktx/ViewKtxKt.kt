package photos.eyeq.dynamic.ktx

import android.graphics.PointF
import android.util.Size
import android.view.View

/**
 * The laid-out width and height; 0x0 before the first layout.
 */
val View.size: Size
    get() = Size(width, height)

/**
 * The view's x and y, i.e. its left and top plus any translation.
 */
val View.point: PointF
    get() = PointF(x, y)
