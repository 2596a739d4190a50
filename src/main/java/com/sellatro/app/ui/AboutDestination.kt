/*
 * Maps the about page's four callbacks onto navigation: back pops the current back stack entry,
 * and each of the other three pushes a route path from AppRoute.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sellatro.app.ui.pages.AboutPage

@androidx.compose.runtime.Composable
fun AnimatedContentScope.AboutDestination(backStackEntry: NavBackStackEntry, nav: NavHostController) = AboutPage(
    onBack = { nav.popBackStack() },
    onOpenReleaseNotes = { nav.navigate(AppRoute.ReleaseNotes.path) },
    onOpenDeveloper = { nav.navigate(AppRoute.Developer.path) },
    onOpenPrivacy = { nav.navigate(AppRoute.Privacy.path) },
)
