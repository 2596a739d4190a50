/*
 * Binds the AirDrop page to navigation: each page callback becomes a call on the held
 * NavHostController, so the page itself never touches the back stack.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.AirDropPage

/**
 * AirDrop page, linking to its history and receive screens.
 */
internal class AirDropDestination(private val nav: NavHostController) {
  @Composable
  operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
    // Both pushes leave this entry beneath the new screen on the back stack.
    AirDropPage(
      onBack = { nav.popBackStack() },
      onOpenHistory = { nav.navigate(AppRoute.AirDropHistory.path) },
      onOpenReceive = { nav.navigate(AppRoute.AirDropReceive.path) },
    )
  }
}
