/*
 * Renders look presets as cards in a RecyclerView, using ListAdapter diffing. Each bind reads the
 * item together with the adapter-wide isPro flag. That decides whether the pro badge and the
 * adjust button show, and where a card tap goes: free items and pro users reach the select
 * callback, and all other taps reach the pro callback. Callbacks are stored one each and read only
 * at click time, so they can be set after rows are bound.
 */
package io.prirolor.dynamic.ui.preview.widgets.looks

import android.view.ViewGroup

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import io.prirolor.dynamic.R
import io.prirolor.dynamic.databinding.ItemPresetBinding
import io.prirolor.dynamic.pfc.model.LooksItem
import io.prirolor.dynamic.pfc.params.LooksPreset
import io.prirolor.dynamic.utils.ktx.inflater

class LooksAdapter : ListAdapter<LooksItem, LooksAdapter.LooksViewHolder>(diffCallBack) {

  private var selectListener: ((LooksPreset) -> Unit)? = null
  private var adjustListener: ((LooksPreset) -> Unit)? = null
  private var proListener: (() -> Unit)? = null
  /**
   * Read only during bind, so changing it affects rows bound afterwards, not rows already on
   * screen.
   */
  private var isPro = false

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LooksViewHolder {
    val binding = ItemPresetBinding.inflate(parent.inflater, parent, false)
    return LooksViewHolder(binding)
  }

  override fun onBindViewHolder(holder: LooksViewHolder, position: Int) {
    holder.bind(getItem(position))
  }

  fun setSelectListener(listener: (LooksPreset) -> Unit) {
    selectListener = listener
  }

  fun onPresetAdjust(listener: (LooksPreset) -> Unit) {
    adjustListener = listener
  }

  fun setProListener(listener: () -> Unit) {
    proListener = listener
  }

  fun setIsPro(isPro: Boolean) {
    this.isPro = isPro
  }

  inner class LooksViewHolder(private val binding: ItemPresetBinding) : RecyclerView.ViewHolder(binding.root) {

    fun bind(item: LooksItem) {
      // The divider appears only on the None preset card.
      binding.divider.isVisible = item.preset == LooksPreset.None
      binding.proLabel.isVisible = !isPro && !item.isFree

      // Items without a rendered preview fall back to a bundled drawable.
      if (item.preview != null) {
        binding.preview.setImageBitmap(item.preview)
      } else {
        binding.preview.setImageResource(R.drawable.intro_after)
      }
      binding.presetName.setText(item.preset.nameRes)
      val isSelected = item.isSelected
      binding.imgCard.isActivated = isSelected
      binding.presetName.isActivated = isSelected
      // Adjust is offered only on the selected card, and never for None.
      binding.adjust.isGone = !isSelected || item.preset == LooksPreset.None
      binding.adjust.setOnClickListener {
        adjustListener?.invoke(item.preset)
      }

      // The lock check happens at tap time using the current isPro value and the item captured by
      // this bind.
      binding.imgCard.setOnClickListener {
        if (isPro || item.isFree) {
          selectListener?.invoke(item.preset)
        } else {
          proListener?.invoke()
        }
      }
    }
  }

  companion object {
    private val diffCallBack = object : DiffUtil.ItemCallback<LooksItem>() {
      override fun areItemsTheSame(oldItem: LooksItem, newItem: LooksItem): Boolean {
        // Selection is part of identity, so toggling isSelected makes DiffUtil treat the row as
        // one removed and one inserted item rather than a changed one.
        return oldItem.preset == newItem.preset &&
            oldItem.isSelected == newItem.isSelected
      }

      override fun areContentsTheSame(oldItem: LooksItem, newItem: LooksItem): Boolean {
        // Any difference reported by LooksItem's equals, such as a new preview, rebinds the row.
        return oldItem == newItem
      }
    }
  }
}
