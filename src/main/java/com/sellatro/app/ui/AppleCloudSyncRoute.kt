/*
 * Wires the cloud sync settings screen into navigation, with its back action popping the back
 * stack.
 */
package com.sellatro.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.sellatro.app.ui.pages.AppleCloudSyncSettings

@Suppress("FunctionName")
@Composable
internal fun AppleCloudSyncRoute(nav: NavHostController)
    = AppleCloudSyncSettings(onBack = { nav.popBackStack() })
