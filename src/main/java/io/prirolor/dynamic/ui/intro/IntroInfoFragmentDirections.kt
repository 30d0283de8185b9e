/*
 * Wraps R.id.action_next in an argument-free NavDirections for IntroInfoFragment's next button.
 * The private constructor leaves only the factory.
 */
package io.prirolor.dynamic.ui.intro

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import io.prirolor.dynamic.R

class IntroInfoFragmentDirections private constructor() {
  companion object {
    fun actionNext(): NavDirections = ActionOnlyNavDirections(R.id.action_next)
  }
}
