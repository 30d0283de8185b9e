/*
 * Navigation actions from the exp screen; actionPro returns the app-wide AppNavDirections action.
 */
package io.prirolor.dynamic.ui.exp

import androidx.navigation.NavDirections
import io.prirolor.dynamic.AppNavDirections

class ExpFragmentDirections private constructor() {
    companion object {
        fun actionPro(): NavDirections = AppNavDirections.actionPro()
    }
}
