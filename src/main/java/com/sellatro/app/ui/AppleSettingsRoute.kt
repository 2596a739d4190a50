/*
 * Renders the settings index as a navigation destination: back pops the stack, and any route the
 * page picks is navigated to by its path.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.AppleSettingsIndex

/** Settings index. */
internal class AppleSettingsRoute(private val nav: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(back: NavBackStackEntry) {
        AppleSettingsIndex(
            onBack = { nav.popBackStack() },
            onNavigate = { route -> nav.navigate(route.path) },
        )
    }
}
