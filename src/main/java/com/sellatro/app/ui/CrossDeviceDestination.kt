/*
 * Presents the cross-device hub and turns its callbacks into navigation on the held controller:
 * back pops the stack, while AirDrop and the inbox are pushed by their AppRoute paths.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.CrossDevicePage

/**
 * Cross-device hub linking to AirDrop and the AirDrop inbox.
 */
internal class CrossDeviceDestination(private val nav: NavHostController) {
  @Composable
  operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
    CrossDevicePage(
      onBack = { nav.popBackStack() },
      onOpenAirDrop = { nav.navigate(AppRoute.AirDrop.path) },
      onOpenInbox = { nav.navigate(AppRoute.AirDropInbox.path) },
    )
  }
}
