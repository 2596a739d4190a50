/*
 * Displays the help center page as a navigation destination.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.HelpCenterPage

internal class HelpCenterRoute(private val nav: NavHostController) {

    /**
     * Being an operator extension on AnimatedContentScope, it is invoked with that scope as
     * receiver; back pops the stack.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(back: NavBackStackEntry) {
        HelpCenterPage(
            onBack = { nav.popBackStack() },
        )
    }
}
