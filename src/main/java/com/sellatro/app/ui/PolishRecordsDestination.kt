/*
 * Shows the polish records page, whose only callback, back, pops the current entry and returns to
 * the page that pushed it.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.PolishRecordsPage

internal class PolishRecordsDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        PolishRecordsPage(onBack = { nav.popBackStack() })
    }
}
