/*
 * Supplies navigation targets from the export screen. The home action carries no arguments, and
 * the pro action is taken from the shared AppNavDirections.
 */
package io.prirolor.dynamic.ui.export

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import io.prirolor.dynamic.AppNavDirections
import io.prirolor.dynamic.R

public class ExportFragmentDirections private constructor() {
  public companion object {
    public fun actionHome(): NavDirections = ActionOnlyNavDirections(R.id.action_home)

    public fun actionPro(): NavDirections = AppNavDirections.actionPro()
  }
}
