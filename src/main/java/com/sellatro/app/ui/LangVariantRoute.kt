/*
 * Presents the language variant page as a navigation destination, with its back action popping
 * this entry off the shared controller's back stack.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.LangVariantPage

internal class LangVariantRoute(private val nav: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LangVariantPage(onBack = { nav.popBackStack() })
    }
}
