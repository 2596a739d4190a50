/*
 * Renders the hard key voice page for one back stack entry, and its back callback pops the shared
 * controller to return to the prior screen.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.HardKeyVoicePage

internal class HardKeyVoiceRoute(private val nav: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        HardKeyVoicePage(onBack = { nav.popBackStack() })
    }
}
