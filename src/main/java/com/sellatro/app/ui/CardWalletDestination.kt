/*
 * Shows the card wallet page, whose single callback, back, pops the current entry off the
 * navigation controller's back stack.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sellatro.app.ui.pages.CardWalletPage

@androidx.compose.runtime.Composable
fun AnimatedContentScope.CardWalletDestination(backStackEntry: NavBackStackEntry, nav: NavHostController) = CardWalletPage(
    onBack = { nav.popBackStack() },
)
