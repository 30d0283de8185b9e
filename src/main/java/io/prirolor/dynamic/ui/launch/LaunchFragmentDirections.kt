/*
 * Builds the navigation directions the launch screen can follow. Each companion factory returns a
 * NavDirections that holds an action id and, for the image and video actions, an arguments Bundle.
 * Actions without arguments use ActionOnlyNavDirections, and actionPro hands off to
 * AppNavDirections. The two private classes build a new Bundle each time arguments is read.
 */
package io.prirolor.dynamic.ui.launch

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import io.prirolor.dynamic.AppNavDirections
import io.prirolor.dynamic.R
import io.prirolor.dynamic.model.ItemMedia

/**
 * The private constructor means the class is never instantiated; callers use only the companion
 * factories.
 */
class LaunchFragmentDirections private constructor() {
  private data class ActionImage(
    val items: Array<ItemMedia>
  ) : NavDirections {
    override val actionId: Int = R.id.action_image

    /**
     * The cast lets the typed array be stored under the key "items", and the suppressions silence
     * the warnings for that cast.
     */
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle
        get() {
          val result = Bundle()
          result.putParcelableArray("items", this.items as Array<Parcelable>)
          return result
        }
  }

  private data class ActionVideo(
    val uri: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_video

    override val arguments: Bundle
        get() {
          val result = Bundle()
          // The key "uri" has to match the argument name the destination reads.
          result.putString("uri", this.uri)
          return result
        }
  }

  companion object {
    public fun actionGo(): NavDirections = ActionOnlyNavDirections(R.id.action_go)

    public fun actionOnboarding(): NavDirections = ActionOnlyNavDirections(R.id.action_onboarding)

    public fun actionImage(items: Array<ItemMedia>): NavDirections = ActionImage(items)

    public fun actionVideo(uri: String): NavDirections = ActionVideo(uri)

    public fun actionCamera(): NavDirections = ActionOnlyNavDirections(R.id.action_camera)

    /**
     * Delegates to AppNavDirections instead of building the pro action here.
     */
    public fun actionPro(): NavDirections = AppNavDirections.actionPro()
  }
}
