/*
 * Lists AiSceneItem entries as cards. Each card shows the scene's name and icon, is activated when
 * selected, has a badge when detected, and reports taps to a callback. The Original scene has no
 * fixed icon; its thumbnail is loaded from originalUri. That value must be set through
 * setOriginalUri before rows bind, or glide is passed null. Selection is part of item identity, so
 * toggling it replaces rows rather than updating them in place.
 */
package io.prirolor.dynamic.ui.preview.scene

import android.view.ViewGroup
import androidx.core.view.isInvisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.prirolor.dynamic.databinding.ItemSceneBinding
import io.prirolor.dynamic.pfc.model.AiSceneItem
import io.prirolor.dynamic.pfc.params.AiScene
import io.prirolor.dynamic.utils.ktx.glide
import io.prirolor.dynamic.utils.ktx.inflater

class SceneAdapter : ListAdapter<AiSceneItem, SceneAdapter.ViewHolder>(diffCallBack) {

    companion object {
        private val diffCallBack = object : DiffUtil.ItemCallback<AiSceneItem>() {
            override fun areItemsTheSame(oldItem: AiSceneItem, newItem: AiSceneItem): Boolean {
                return oldItem.scene == newItem.scene && oldItem.isSelected == newItem.isSelected
            }

            override fun areContentsTheSame(oldItem: AiSceneItem, newItem: AiSceneItem): Boolean {
                return oldItem == newItem
            }
        }
    }

    private var sceneListener: ((AiScene) -> Unit)? = null
    /**
     * Read only at bind time. Rows already bound keep their icon if setOriginalUri is called
     * later.
     */
    private var originalUri: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemSceneBinding.inflate(parent.inflater, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    fun onSceneSelected(listener: (AiScene) -> Unit) {
        sceneListener = listener
    }

    fun setOriginalUri(uri: String) {
        originalUri = uri
    }

    inner class ViewHolder(private val binding: ItemSceneBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: AiSceneItem) = with(binding) {
            val scene = item.scene
            sceneName.setText(scene.nameRes)
            if (scene == AiScene.Original) {
                sceneIcon.glide(originalUri)
            } else {
                sceneIcon.setImageResource(scene.icon)
            }
            sceneCard.isActivated = item.isSelected
            // isInvisible keeps the badge's space reserved, so the card layout stays the same
            // whether or not a scene was detected.
            sceneDetected.isInvisible = !item.isDetected

            // Reports the AiScene, not its position. The adapter changes no selection itself; that
            // is left to the next list that is submitted.
            sceneCard.setOnClickListener {
                sceneListener?.invoke(scene)
            }
        }
    }
}
