/*
 * Lists beautify presets in a RecyclerView, and each row shows a preview, a name and the selection
 * state of a BeautifyItem. ListAdapter diffs each submitted list with the callback below, and
 * every bind wires the row's taps to the callbacks registered through the on* methods. The pro
 * flag gates presets that are not free: their rows carry a pro label, and tapping one calls the
 * pro prompt instead of selecting it.
 */
package io.prirolor.dynamic.ui.preview.widgets.beautify

import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.prirolor.dynamic.R
import io.prirolor.dynamic.databinding.ItemPresetBinding
import io.prirolor.dynamic.pfc.model.BeautifyItem
import io.prirolor.dynamic.pfc.params.BeautifyPreset
import io.prirolor.dynamic.utils.ktx.inflater

class BeautifyAdapter : ListAdapter<BeautifyItem, BeautifyAdapter.ViewHolder>(diffCallBack) {

    private var selectListener: ((BeautifyPreset, View) -> Unit)? = null
    private var adjustListener: ((BeautifyPreset) -> Unit)? = null
    private var proListener: (() -> Unit)? = null
    private var isPro: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemPresetBinding.inflate(parent.inflater, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    inner class ViewHolder(private val binding: ItemPresetBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: BeautifyItem) = with(binding) {
            // The label shows only for a non-pro user on a preset that is not free, and its
            // visibility later decides what a tap does.
            proLabel.isVisible = !isPro && !item.preset.isFree
            divider.isVisible = item.preset == BeautifyPreset.None

            // Items with no rendered preview fall back to a fixed drawable.
            if (item.preview != null) {
                preview.setImageBitmap(item.preview)
            } else {
                preview.setImageResource(R.drawable.intro_after)
            }

            presetName.setText(item.preset.nameRes)

            imgCard.isActivated = item.isSelected
            presetName.isActivated = item.isSelected
            // The adjust button appears only on the selected row, and never for None.
            adjust.isVisible = item.isSelected && item.preset != BeautifyPreset.None

            // Listeners are set again on each bind, so they capture this row's current item and
            // not one from an earlier bind.
            adjust.setOnClickListener {
                adjustListener?.invoke(item.preset)
            }

            imgCard.setOnClickListener {
                // Read at tap time from the label set in bind, so a locked preset reaches the pro
                // callback and never the select callback.
                if (proLabel.isVisible) {
                    proListener?.invoke()
                } else {
                    selectListener?.invoke(item.preset, imgCard)
                }
            }
        }
    }

    fun onPresetSelected(listener: (BeautifyPreset, View) -> Unit) {
        this.selectListener = listener
    }

    fun onPresetAdjust(listener: (BeautifyPreset) -> Unit) {
        this.adjustListener = listener
    }

    fun onProPrompt(listener: () -> Unit) {
        this.proListener = listener
    }

    /**
     * Only stores the flag, which rows pick up when they are next bound.
     */
    fun setIsPro(isPro: Boolean) {
        this.isPro = isPro
    }

    companion object {
        private val diffCallBack = object : DiffUtil.ItemCallback<BeautifyItem>() {
            // Selection is part of identity, so toggling isSelected makes DiffUtil treat the row
            // as a different item and replace it instead of rebinding it in place.
            override fun areItemsTheSame(
                oldItem: BeautifyItem,
                newItem: BeautifyItem
            ): Boolean =
                oldItem.preset == newItem.preset
                        && oldItem.isSelected == newItem.isSelected

            override fun areContentsTheSame(
                oldItem: BeautifyItem,
                newItem: BeautifyItem
            ): Boolean =
                oldItem == newItem
        }
    }
}
