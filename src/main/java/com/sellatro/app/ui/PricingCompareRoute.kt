/*
 * Shows the pricing comparison page with two exits: back pops the stack, and upgrade pushes the
 * upgrade route.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.PricingComparePage

internal class PricingCompareRoute(private val nav: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(back: NavBackStackEntry) {
        PricingComparePage(
            onBack = { nav.popBackStack() },
            onUpgrade = { nav.navigate(AppRoute.Upgrade.path) },
        )
    }
}
