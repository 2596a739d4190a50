/*
 * Hosts the key effect page as a navigation destination, giving it a back action that pops the top
 * entry from the navigation controller.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.KeyEffectPage

internal class KeyEffectRoute(private val nav: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(back: NavBackStackEntry) {
        KeyEffectPage(
            onBack = { nav.popBackStack() },
        )
    }
}
