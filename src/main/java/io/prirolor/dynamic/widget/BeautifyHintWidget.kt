/*
 * Overlay that places a hint pointer, a finger and a description relative to a given screen point.
 */
package io.prirolor.dynamic.widget

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import io.prirolor.dynamic.databinding.WidgetBeautifyHintBinding

class BeautifyHintWidget constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val inflater by lazy { LayoutInflater.from(context)  }

    private val binding = WidgetBeautifyHintBinding.inflate(inflater,this,true)

    init{
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ViewCompat.setElevation(this, 30f)
    }

    /**
     * Positioning is posted to the root so it runs after layout, when the view heights used below
     * have been measured.
     */
    fun navigateToItem(rect:PointF){
        binding.root.apply {
            post {
                movePointer(rect)
            }
        }
    }

    private fun movePointer(rect: PointF){
        binding.hintPointer.x = rect.x
        binding.hintPointer.y = rect.y

        binding.hintFinger.x = rect.x
        // The finger's bottom sits a third of the way down the pointer. With point y 400, pointer
        // height 90 and finger height 60, the finger goes to 370, and the description goes one
        // finger height higher, at 310.
        binding.hintFinger.y = rect.y + binding.hintPointer.height/3 - binding.hintFinger.height

        binding.hintDesc.y = binding.hintFinger.y - binding.hintFinger.height * 1
    }
}
