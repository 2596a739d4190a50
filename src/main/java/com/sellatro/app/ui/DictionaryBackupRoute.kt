/*
 * Shows the dictionary backup page as a navigation destination whose only action, back, pops the
 * host controller's stack.
 */
package com.sellatro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellatro.app.ui.pages.DictionaryBackupPage

internal class DictionaryBackupRoute(private val nav: NavHostController) {

    /**
     * As an operator extension, it is called like a function inside an AnimatedContentScope.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(back: NavBackStackEntry) {
        DictionaryBackupPage(
            onBack = { nav.popBackStack() },
        )
    }
}
