/*
 * Shows the Apple keyboard settings page in a navigation host and turns its three callbacks into
 * moves on the held NavHostController.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.AppleKeyboardSettings

internal class AppleKeyboardSettingsDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Back pops this entry, while fuzzy settings and layout push their routes by path, so
        // going back from either page lands here again.
        AppleKeyboardSettings(
            onBack = { nav.popBackStack() },
            onFuzzySettings = { nav.navigate(AppRoute.Fuzzy.path) },
            onOpenLayout = { nav.navigate(AppRoute.KeyboardLayout.path) },
        )
    }
}
