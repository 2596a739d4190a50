/*
 * Wires the voice settings screen into navigation, with its back action popping the back stack.
 */
package com.sellatro.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.sellatro.app.ui.pages.AppleVoiceSettings

@Suppress("FunctionName")
@Composable
internal fun AppleVoiceSettingsRoute(nav: NavHostController)
    = AppleVoiceSettings(onBack = { nav.popBackStack() })
