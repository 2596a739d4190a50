/*
 * Binds the air-drop history page to navigation, so its back action pops the current back-stack
 * entry.
 */
package com.sellatro.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.sellatro.app.ui.pages.AirDropHistoryPage

@Suppress("FunctionName")
@Composable
internal fun AirDropHistoryRoute(nav: NavHostController)
    = AirDropHistoryPage(
        onBack = { nav.popBackStack() },
    )
