/*
 * Exposes the app-wide pro action for this sheet by delegating to AppNavDirections.
 */
package io.prirolor.dynamic.ui.folder

import androidx.navigation.NavDirections

import io.prirolor.dynamic.AppNavDirections

class FoldersSheetDirections private constructor() {
  companion object {
    public fun actionPro(): NavDirections = AppNavDirections.actionPro()
  }
}
