/*
 * Binds the inbox page to navigation: back pops the back stack, and opening history pushes the
 * history route's path on top.
 */
package com.sellatro.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.sellatro.app.ui.pages.AirDropInboxPage

@Suppress("FunctionName")
@Composable
internal fun AirDropInboxRoute(nav: NavHostController)
    = AirDropInboxPage(
        onBack = { nav.popBackStack() },
        onOpenHistory = { nav.navigate(AppRoute.AirDropHistory.path) },
    )
