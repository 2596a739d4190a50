/*
 * Presents the dialect page as a navigation destination, with back handled by popping this entry
 * from the shared navigation controller's back stack.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.DialectPage

internal class DialectRoute(private val nav: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        DialectPage(onBack = { nav.popBackStack() })
    }
}
