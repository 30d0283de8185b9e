/*
 * Builds the navigation requests that leave the preview screen. Each companion factory wraps its
 * argument in a private NavDirections, whose actionId names the navigation action and whose
 * arguments getter packs the value into a Bundle under a fixed key.
 */
package io.prirolor.dynamic.ui.preview

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import io.prirolor.dynamic.AppNavDirections
import io.prirolor.dynamic.R
import io.prirolor.dynamic.model.ItemMedia

/**
 * The private constructor and private action types leave the companion factories as the only entry
 * point, and callers see only NavDirections.
 */
class PreviewFragmentDirections private constructor() {

    private data class ActionScene(val originalUri: String) : NavDirections {

        override val actionId: Int get() {
            return R.id.action_scene
        }

        override val arguments: Bundle get() {
            return bundleOf(Pair("originalUri", originalUri))
        }

    }

    private data class ActionExport(val items: Array<ItemMedia>) : NavDirections {

        override val actionId: Int get() {
            return R.id.action_export
        }

        /**
         * The Bundle is built anew on each read, with the items array stored under the key
         * "items".
         */
        override val arguments: Bundle get() {
            return bundleOf(Pair("items", items))
        }

    }

    private data class ActionCrop(val uri: String) : NavDirections {

        override val actionId: Int get() {
            return R.id.action_crop
        }

        override val arguments: Bundle get() {
            return bundleOf(Pair("uri", uri))
        }

    }

    companion object {

        fun actionScene(originalUri: String): NavDirections = ActionScene(originalUri)

        fun actionExport(items: Array<ItemMedia>): NavDirections = ActionExport(items)

        fun actionCrop(uri: String): NavDirections = ActionCrop(uri)

        /**
         * No local type here: this request is taken from AppNavDirections.
         */
        fun actionPro(): NavDirections = AppNavDirections.actionPro()

    }

}
