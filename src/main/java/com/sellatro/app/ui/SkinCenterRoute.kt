/*
 * Shows the skin center page as a navigation destination whose only callback, back, pops the
 * navigation controller's back stack.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.SkinCenterPage

internal class SkinCenterRoute(private val nav: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(back: NavBackStackEntry) {
        SkinCenterPage(
            onBack = { nav.popBackStack() },
        )
    }
}
