/*
 * Renders the translation-target settings row. Its right side is delegated to
 * AppleLanguageTargetContent, which shares the target state and persists each selection.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AppleTranslateTargetRow(
    private val ctx: Context,
    private val target: MutableState<String>,
) {
    @Composable
    operator fun invoke(settingsSection: ColumnScope) {
        SettingsRow("翻译目标语言", right = { AppleLanguageTargetContent(ctx, target)() })
    }
}
