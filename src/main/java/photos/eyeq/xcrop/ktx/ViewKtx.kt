/*
 * View shortcuts for reading resources. Dimensions come back as whole pixels from
 * getDimensionPixelSize, so the Float variant only converts that integer. Colours are resolved
 * through ContextCompat using the view's context.
 */
package photos.eyeq.xcrop.ktx

import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

@Suppress("NOTHING_TO_INLINE")
internal inline fun View.fetchDimen(@DimenRes dimenId: Int): Int = resources.getDimensionPixelSize(dimenId)

@Suppress("NOTHING_TO_INLINE")
internal inline fun View.fetchDimenFloat(@DimenRes dimenId: Int): Float = resources.getDimensionPixelSize(dimenId).toFloat()

@Suppress("NOTHING_TO_INLINE")
internal inline fun View.fetchColor(@ColorRes colorId: Int): Int = ContextCompat.getColor(context, colorId)
