/*
 * Wires the privacy settings screen into navigation, with its back action popping the back stack.
 */
package com.sellatro.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.sellatro.app.ui.pages.ApplePrivacySettings

@Suppress("FunctionName")
@Composable
internal fun ApplePrivacyRoute(nav: NavHostController)
    = ApplePrivacySettings(onBack = { nav.popBackStack() })
