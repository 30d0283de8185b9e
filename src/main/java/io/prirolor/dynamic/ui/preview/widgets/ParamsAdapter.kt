/*
 * Shows parameter names in a RecyclerView. The selected one is drawn in semibold and the activated
 * state, and the rest in regular. ListAdapter diffs each submitted list with diffCallBack, so rows
 * are matched by param and rebound only when the param or its selection changes. Clicks on a name
 * are reported to the listener given to setSelectedListener.
 */
package io.prirolor.dynamic.ui.preview.widgets

import android.content.Context
import android.graphics.Typeface
import android.view.ViewGroup
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.prirolor.dynamic.R
import io.prirolor.dynamic.databinding.ItemParamBinding
import io.prirolor.dynamic.pfc.params.ParamItem
import io.prirolor.dynamic.utils.ktx.inflater

class ParamsAdapter(private val context: Context) :
    ListAdapter<ParamItem, ParamsAdapter.ViewHolder>(diffCallBack) {

    private var selectListener: ((ParamItem) -> Unit)? = null
    private var strengthChangeListener: ((ParamItem) -> Unit)? = null

    /**
     * Each font is loaded once, when first needed, and shared by all holders. getFont is declared
     * nullable, and a null result sets no custom typeface.
     */
    private val regular: Typeface? by lazy { createFont(R.font.zona_regular) }
    private val semibold: Typeface? by lazy { createFont(R.font.zona_semi_bold) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemParamBinding.inflate(parent.inflater, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
    }

    fun setStrengthChangedListener(listener: (ParamItem) -> Unit) {
        strengthChangeListener = listener
    }

    fun setSelectedListener(listener: (ParamItem) -> Unit) {
        selectListener = listener
    }

    private fun createFont(@FontRes id: Int): Typeface? = ResourcesCompat.getFont(context, id)

    inner class ViewHolder(private val binding: ItemParamBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ParamItem) {
            val font = if (item.isSelected) semibold else regular

            binding.paramName.typeface = font
            binding.paramName.setText(item.param.nameRes)
            binding.paramName.isActivated = item.isSelected

            // The listener is read at click time, so one set after binding still gets clicks. The
            // item passed is the one captured at bind time.
            binding.paramName.setOnClickListener { selectListener?.invoke(item) }
        }
    }

    companion object {

        private val diffCallBack = object : DiffUtil.ItemCallback<ParamItem>() {

            // Identity is the param alone, so a selection change updates the row in place instead
            // of removing and inserting it.
            override fun areItemsTheSame(oldItem: ParamItem, newItem: ParamItem): Boolean {
                return oldItem.param == newItem.param
            }

            // Only the fields that bind draws are compared. Changes to any other ParamItem field
            // will not trigger a rebind.
            override fun areContentsTheSame(oldItem: ParamItem, newItem: ParamItem): Boolean {
                return oldItem.param == newItem.param && oldItem.isSelected == newItem.isSelected
            }
        }
    }
}
