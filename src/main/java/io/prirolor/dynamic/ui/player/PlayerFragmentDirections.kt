/*
 * Supplies the player screen's navigation actions; actionPro returns the NavDirections built by
 * AppNavDirections.actionPro.
 */
package io.prirolor.dynamic.ui.player

import androidx.navigation.NavDirections
import io.prirolor.dynamic.AppNavDirections

class PlayerFragmentDirections private constructor() {
    companion object {
        public fun actionPro(): NavDirections = AppNavDirections.actionPro()
    }
}
