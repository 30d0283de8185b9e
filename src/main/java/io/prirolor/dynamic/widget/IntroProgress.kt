/*
 * Row of page indicators where select tints the child at a given index white. Tints from earlier
 * calls are never cleared here, and the layout preview shows the first indicator selected.
 */
package io.prirolor.dynamic.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.get
import io.prirolor.dynamic.databinding.WidgetIntroProgressBinding

class IntroProgress(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val inflater by lazy { LayoutInflater.from(context) }
    private val binding = WidgetIntroProgressBinding.inflate(inflater, this, true)

    init {
        if (isInEditMode) {
            select(0)
        }
    }

    /**
     * An index outside the children, or a child that is not an ImageView, throws inside the try
     * block, and the error is only logged.
     */
    fun select(index: Int) = try {
        (binding.root[index] as ImageView).setColorFilter(Color.WHITE)
    } catch (e: Exception) {
        Log.e("IntroProgress", "select Exception: ", e)
    }
}
