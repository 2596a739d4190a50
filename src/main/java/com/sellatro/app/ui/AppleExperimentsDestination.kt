/*
 * Shows the experiments settings page, whose only callback, back, pops the top entry off the
 * navigation back stack.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sellatro.app.ui.pages.AppleExperimentsSettings

@androidx.compose.runtime.Composable
fun AnimatedContentScope.AppleExperimentsDestination(backStackEntry: NavBackStackEntry, nav: NavHostController) = AppleExperimentsSettings(
    onBack = { nav.popBackStack() },
)
