/*
 * Exposes the crop editor's only navigation action by delegating to the app-wide pro action.
 */
package io.prirolor.dynamic.ui.cropx

import androidx.navigation.NavDirections
import io.prirolor.dynamic.AppNavDirections

class CropXFragmentDirections private constructor() {
  companion object {
    fun actionPro(): NavDirections = AppNavDirections.actionPro()
  }
}
