/*
 * Wraps R.id.action_info in an argument-free NavDirections for IntroFragment's next button. The
 * private constructor leaves only the companion factory.
 */
package io.prirolor.dynamic.ui.intro

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import io.prirolor.dynamic.R

class IntroFragmentDirections private constructor() {
  companion object {
    fun actionInfo(): NavDirections = ActionOnlyNavDirections(R.id.action_info)
  }
}
