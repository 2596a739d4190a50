/*
 * Wires the invite page to navigation and account state: back pops the stack, and records pushes
 * the invite records route path.
 */
package com.sellatro.app.ui

import android.content.Context

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sellatro.app.store.AccountStore
import com.sellatro.app.ui.pages.InvitePage

/**
 * Logout first asks AccountStore to log out with the given context, then sets the shared loggedIn
 * state to false so composables reading it recompose.
 */
@androidx.compose.runtime.Composable
fun AnimatedContentScope.InviteDestination(
    backStackEntry: NavBackStackEntry,
    nav: NavHostController,
    ctx: Context,
    loggedIn: MutableState<Boolean>,
) = InvitePage(
    onBack = { nav.popBackStack() },
    onRecords = { nav.navigate(AppRoute.InviteRecords.path) },
    onLogout = {
        AccountStore.logout(ctx)
        loggedIn.value = false
    },
)
