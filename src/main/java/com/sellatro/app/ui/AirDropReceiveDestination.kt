/*
 * Shows the AirDrop receive page with back as its only navigation, popping the held
 * NavHostController's stack to whichever entry lies beneath.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.AirDropReceivePage

/**
 * AirDrop receive screen.
 */
internal class AirDropReceiveDestination(private val nav: NavHostController) {
  @Composable
  operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
    AirDropReceivePage(onBack = { nav.popBackStack() })
  }
}
