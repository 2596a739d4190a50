/*
 * Draws the language and permission rows into the caller's ColumnScope. A tap only passes the
 * row's AppRoute to onNavigate, so the actual navigation happens in the caller.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Security
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.AppRoute
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleUiLanguage

// 语言与翻译 / 权限
internal class AppleSettingsLanguageSection(
    private val ctx: Context,
    private val onNavigate: (AppRoute) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        // The value text is the current UI language name taken from ctx, read again on each
        // composition.
        IndexRow(Icons.Outlined.Language, "语言与翻译", AppleUiLanguage.name(ctx)) { onNavigate(AppRoute.LanguageTranslation) }
        DSDivider(52.dp)
        IndexRow(Icons.Outlined.Security, "权限") { onNavigate(AppRoute.Permissions) }
    }
}
