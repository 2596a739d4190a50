/*
 * Presents the fuzzy page as a navigation destination, handing it a back callback that pops the
 * navigation host's back stack.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.FuzzyPage

internal class FuzzyRoute(private val nav: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(back: NavBackStackEntry) {
        FuzzyPage(
            onBack = { nav.popBackStack() },
        )
    }
}
