/*
 * Shows the email binding page for one back stack entry, and its back callback pops the shared
 * controller so the previous destination is shown again.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.BindEmailPage

/** 绑定邮箱子页。 */
internal class BindEmailRoute(private val nav: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        BindEmailPage(onBack = { nav.popBackStack() })
    }
}
