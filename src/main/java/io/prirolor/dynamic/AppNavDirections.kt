/*
 * Provides the navigation direction for the pro action, which carries only the action id and no
 * arguments.
 */
package io.prirolor.dynamic

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class AppNavDirections private constructor() {
    companion object {
        fun actionPro() : NavDirections = ActionOnlyNavDirections(R.id.action_pro)
    }
}
