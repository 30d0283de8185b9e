/*
 * Forwards actionPro to AppNavDirections; the private constructor allows no instances.
 */
package io.prirolor.dynamic.ui.preview.scene

import androidx.navigation.NavDirections
import io.prirolor.dynamic.AppNavDirections

class SceneSheetDirections private constructor() {
    
    companion object {
        fun actionPro(): NavDirections = AppNavDirections.actionPro()
    }
}
