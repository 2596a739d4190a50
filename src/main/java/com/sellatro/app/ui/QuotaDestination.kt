/*
 * Shows the quota page; its back callback pops the top entry off the navigation back stack,
 * returning to the previous screen.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sellatro.app.ui.pages.QuotaPage

@androidx.compose.runtime.Composable
fun AnimatedContentScope.QuotaDestination(backStackEntry: NavBackStackEntry, nav: NavHostController) = QuotaPage(
    onBack = { nav.popBackStack() },
)
