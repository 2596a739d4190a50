/*
 * Shows the upgrade page, where back pops the navigation back stack and opening the card wallet
 * pushes the CardWallet route path onto it.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sellatro.app.ui.pages.UpgradePage

@androidx.compose.runtime.Composable
fun AnimatedContentScope.UpgradeDestination(backStackEntry: NavBackStackEntry, nav: NavHostController) = UpgradePage(
    onBack = { nav.popBackStack() },
    onOpenCardWallet = { nav.navigate(AppRoute.CardWallet.path) },
)
