/*
 * Shows the feedback page as a navigation destination; its single back callback pops the current
 * entry off the host controller's back stack.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.FeedbackPage

internal class FeedbackRoute(private val nav: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(back: NavBackStackEntry) {
        FeedbackPage(
            onBack = { nav.popBackStack() },
        )
    }
}
