/*
 * Wraps the interface language page as a navigation destination, so pressing back on it pops this
 * entry and returns to whichever screen opened it.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.InterfaceLanguagePage

/** 界面语言子页。 */
internal class InterfaceLanguageRoute(private val nav: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        InterfaceLanguagePage(onBack = { nav.popBackStack() })
    }
}
