/*
 * Shows the usage tips page, whose only callback, back, pops the current entry from the held
 * NavHostController's back stack.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.UsageTipsPage

internal class UsageTipsDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        UsageTipsPage(onBack = { nav.popBackStack() })
    }
}
