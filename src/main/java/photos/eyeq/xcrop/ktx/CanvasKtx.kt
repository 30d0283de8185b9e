/*
 * Canvas helpers that remove a path or rectangle from the clip, so later drawing lands only
 * outside that shape.
 */
package photos.eyeq.xcrop.ktx

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF

internal inline fun Canvas.clipPathKtx(path: Path): Boolean = clipOutPath(path)

internal inline fun Canvas.clipRectKtx(rect: RectF): Boolean = clipOutRect(rect)
