/*
 * Shows the hotword history list and routes its back and open-version callbacks through the held
 * NavHostController.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.HotwordHistoryPage

/**
 * Hotword history list; opening a version shows its full history.
 */
internal class HotwordHistoryDestination(private val nav: NavHostController) {
  @Composable
  operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
    // The route is built as text, e.g. version 3 gives hotwordHistoryAll/3, so it must match the
    // hotwordHistoryAll route pattern.
    HotwordHistoryPage(
      onBack = { nav.popBackStack() },
      onOpenAll = { versionId -> nav.navigate("hotwordHistoryAll/$versionId") },
    )
  }
}
