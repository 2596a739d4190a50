package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.AppleLanguageSettings

// Navigation destination for the language settings page; going back pops the back stack.
internal class AppleLanguageSettingsRoute(private val nav: NavHostController) {
    /**
     * The page receives only a back action, and popBackStack returns to the entry below this one.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AppleLanguageSettings { nav.popBackStack() }
    }
}
