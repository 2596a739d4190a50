/*
 * Renders the interface-language settings row. The shared language and languageChanged states are
 * handed to a dropdown that is rebuilt on each composition.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 设置 > 语言：界面语言行。 */
class AppleLanguageSettingsRow(
    private val ctx: Context,
    private val language: MutableState<String>,
    private val languageChanged: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(settingsSection: ColumnScope) {
        // The settingsSection parameter is unused, so the row is emitted in whatever layout the
        // caller composes it in.
        SettingsRow("界面语言", right = { AppleLanguageDropdownContent(ctx, language, languageChanged)() })
    }
}
