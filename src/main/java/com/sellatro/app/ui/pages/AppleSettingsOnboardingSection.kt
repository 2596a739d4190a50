/*
 * Adds one onboarding row to the caller's ColumnScope with no value text and no divider. A tap
 * passes AppRoute.Onboarding to onNavigate.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.runtime.Composable
import com.sellatro.app.ui.AppRoute

// 新手引导（单独一行）
internal class AppleSettingsOnboardingSection(
    private val onNavigate: (AppRoute) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        IndexRow(Icons.Outlined.AutoAwesome, "新手引导") { onNavigate(AppRoute.Onboarding) }
    }
}
