/*
 * Gives the subscription screen its navigation action by delegating to AppNavDirections.actionPro.
 */
package io.prirolor.dynamic.ui.subscription

import androidx.navigation.NavDirections

import io.prirolor.dynamic.AppNavDirections

/**
 * The private constructor leaves the companion function as the only way in.
 */
class SubscriptionFragmentDirections private constructor() {
  companion object {
    fun actionPro(): NavDirections = AppNavDirections.actionPro()
  }
}
