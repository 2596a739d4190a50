/*
 * Shows onboarding as a navigation destination; finishing it pops this entry, so the user returns
 * to the screen that pushed it rather than moving forward.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.OnboardingPage

internal class OnboardingRoute(private val nav: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        OnboardingPage(onFinish = { nav.popBackStack() })
    }
}
