/*
 * Builds the navigation actions the camera screen can trigger, each pairing a destination action
 * id with its argument Bundle. The private constructor leaves the companion factories as the only
 * entry point. The pro action is handed off to AppNavDirections.
 */
package io.prirolor.dynamic.ui.camera

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import io.prirolor.dynamic.AppNavDirections
import io.prirolor.dynamic.R
import io.prirolor.dynamic.model.ItemMedia

class CameraFragmentDirections private constructor() {
    private data class ActionPreviewImage(val items: Array<ItemMedia>) : NavDirections {
        override val actionId: Int get() = R.id.action_preview_image

        @Suppress("unchecked_cast")
        override val arguments: Bundle get() {
            val result = Bundle()
            // The unchecked cast lets the ItemMedia array be stored as a Parcelable array under
            // the key items.
            result.putParcelableArray("items", this.items as Array<out Parcelable>)
            return result
        }
    }

    private data class ActionPreviewVideo(val uri: String) : NavDirections {
        override val actionId: Int get() = R.id.action_preview_video

        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("uri", this.uri)
            return result
        }
    }

    companion object {
        fun actionPro(): NavDirections = AppNavDirections.actionPro()

        fun actionPreviewImage(items: Array<ItemMedia>): NavDirections =
            ActionPreviewImage(items)

        fun actionPreviewVideo(uri: String): NavDirections = ActionPreviewVideo(uri)
    }
}
