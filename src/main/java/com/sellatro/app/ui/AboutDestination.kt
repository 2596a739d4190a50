package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sellatro.app.ui.pages.AboutPage

/**
 * Each link pushes its page above About, so that page's back returns here.
 */
@androidx.compose.runtime.Composable
fun AnimatedContentScope.AboutDestination(backStackEntry: NavBackStackEntry, nav: NavHostController) = AboutPage(
    onBack = { nav.popBackStack() },
    onReleaseNotes = { nav.navigate(AppRoute.ReleaseNotes.path) },
    onDeveloper = { nav.navigate(AppRoute.Developer.path) },
    onPrivacy = { nav.navigate(AppRoute.Privacy.path) },
)
