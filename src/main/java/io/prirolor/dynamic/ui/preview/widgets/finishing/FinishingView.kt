/*
 * Hosts a finishing panel made of a RecyclerView of ParamItem rows fed by ParamsAdapter, a
 * strength slider with a numeric label, and a locked-state container. The owner pushes state in
 * through setParams, setParamStrength and setIsPro. It registers one callback each for strength
 * changes, row selection and pro prompts, and a later registration replaces the earlier one.
 * Moving the slider updates the label here and forwards the integer value to the strength
 * callback.
 */
package io.prirolor.dynamic.ui.preview.widgets.finishing

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import io.prirolor.dynamic.R
import io.prirolor.dynamic.databinding.WidgetTuneFinishingBinding
import io.prirolor.dynamic.ktx.createScroller
import io.prirolor.dynamic.ktx.onValueChanged
import io.prirolor.dynamic.ktx.smoothScrollTo
import io.prirolor.dynamic.pfc.params.ParamItem
import io.prirolor.dynamic.pfc.params.ParamsRepository
import io.prirolor.dynamic.ui.preview.widgets.ParamsAdapter

class FinishingView(
  context: Context,
  attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
  private val inflater by lazy { LayoutInflater.from(context) }
  private val binding = WidgetTuneFinishingBinding.inflate(inflater, this, true)
  private val adapter = ParamsAdapter(context)
  private var strengthListener: ((Int) -> Unit)? = null
  private var proListener: (() -> Unit)? = null

  /**
   * Builds a new scroller on every read instead of caching one instance.
   */
  private val smoothScroller: RecyclerView.SmoothScroller
    get() = createScroller()

  init {
    setupView()
    setupEditorPreview()
  }

  private fun setupView() = with(binding) {
    finishingParams.adapter = adapter
    finishingParams.itemAnimator = null // don't animate rv items
    finishingStrength.onValueChanged {
      strengthListener?.invoke(it.toInt())
    }
    // This listener keeps the label in step with every slider value change, separately from the
    // strength callback.
    finishingStrength.addOnChangeListener { _, value, _ ->
      setParamStrengthLabel(value.toInt())
    }
    proContainer.setOnClickListener { proListener?.invoke() }
  }

  private fun setupEditorPreview() {
    // Only runs inside the layout editor, where it fills the list with the repository's finishing
    // params, none of them selected.
    if (!isInEditMode) return

    val params = ParamsRepository.finishingParams.map { ParamItem(it, false) }
    setParams(params)
  }

  private fun setParamStrengthLabel(strength: Int) = with(binding) {
    // Maps strength onto a label centred on zero: 0 shows -100, 50 shows 0 and 100 shows 100.
    finishingStrengthValue.text = (strength * 2 - 100).toString()
  }

  fun setParams(list: List<ParamItem>) = with(binding) {
    adapter.submitList(list) {
      // Runs after the diff is committed, so the index matches the displayed rows; post defers the
      // scroll until the RecyclerView has laid them out.
      val idx = list.indexOfFirst { it.isSelected }
      finishingParams.post { finishingParams.smoothScrollTo(idx, smoothScroller) }
    }
  }

  fun setParamStrength(strength: Int) = with(binding) {
    setParamStrengthLabel(strength)
    val value = strength.toFloat()
    // Assigns only when the slider holds a different value; the label above is refreshed either
    // way.
    if (finishingStrength.value != value) finishingStrength.value = value
  }

  fun setIsPro(isPro: Boolean) = with(binding) {
    val thumbRes = if (isPro) R.drawable.ic_thumb else R.drawable.ic_thumb_lock
    val thumbRadiusRes = if (isPro) R.dimen.thumb_radius else R.dimen.thumb_radius_lock
    proLabel.isVisible = !isPro
    proContainer.isVisible = !isPro
    // Without pro the slider is disabled, and the visible container turns taps into pro prompts
    // instead.
    finishingStrength.isEnabled = isPro
    finishingStrength.setCustomThumbDrawable(thumbRes)
    finishingStrength.setThumbRadiusResource(thumbRadiusRes)
  }

  fun onStrengthChanged(listener: (Int) -> Unit) {
    strengthListener = listener
  }

  fun onSelectChange(listener: (ParamItem) -> Unit) {
    adapter.setSelectedListener(listener)
  }

  fun onProPrompt(listener: () -> Unit) {
    proListener = listener
  }
}
