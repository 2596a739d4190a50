/*
 * Hosts the Apple permission settings page as a navigation destination, wiring its back action to
 * pop this entry off the shared controller's back stack.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.ApplePermissionSettings

internal class ApplePermissionSettingsRoute(private val nav: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ApplePermissionSettings(onBack = { nav.popBackStack() })
    }
}
