/*
 * Renders the main tab shell and turns its callbacks into shared state changes: it navigates by
 * route path, opens records by id and logs out by clearing a logged-in flag that the caller owns.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MainTabsRoute(
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
    private val homeRequest: MutableIntState
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading intValue during composition subscribes this content to homeRequest, so changing
        // the counter recomposes MainTabs with the new value.
        val pendingHome = homeRequest.intValue
        // A record card with id 42 navigates to "record/42".
        MainTabs(
            pendingHome = pendingHome,
            onNavigate = { nav.navigate(it.path) },
            onRecordCard = { id -> nav.navigate("record/$id") },
            onLogout = { loggedIn.value = false }
        )
    }
}
