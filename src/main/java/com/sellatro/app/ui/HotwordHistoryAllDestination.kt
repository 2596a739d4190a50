package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.HotwordHistoryAllPage

/**
 * Full hotword history for the version given in the route argument.
 */
internal class HotwordHistoryAllDestination(private val nav: NavHostController) {
  @Composable
  operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
    // Missing or non-numeric argument falls back to version 0
    val versionId = entry.arguments?.getString("version")?.toIntOrNull() ?: 0
    // Version 0 from the fallback is passed on like any real id, so the page cannot tell a bad
    // route from version 0.
    HotwordHistoryAllPage(
      version = versionId,
      onBack = { nav.popBackStack() },
    )
  }
}
