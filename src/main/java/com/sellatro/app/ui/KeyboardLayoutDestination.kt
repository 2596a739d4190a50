/*
 * Shows the keyboard layout settings page as a navigation destination whose only exit is back,
 * which pops the held NavHostController's back stack.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.KeyboardLayoutPage

/**
 * Keyboard layout settings.
 */
internal class KeyboardLayoutDestination(private val nav: NavHostController) {
  @Composable
  operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
    KeyboardLayoutPage(onBack = { nav.popBackStack() })
  }
}
