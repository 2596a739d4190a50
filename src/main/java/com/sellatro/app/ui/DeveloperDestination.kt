/*
 * Shows the developer page and turns its back and polish-records callbacks into moves on the held
 * NavHostController.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.DeveloperPage

internal class DeveloperDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Polish records is pushed by its route path above this page, so its own back action
        // returns to the developer page.
        DeveloperPage(onBack = { nav.popBackStack() }, onOpenPolishRecords = { nav.navigate(AppRoute.PolishRecords.path) })
    }
}
