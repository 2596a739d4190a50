/*
 * Shows a dropdown of UI language display names. AppleUiLanguage.options pairs each name with a
 * code. Names are shown, while codes are stored in the shared state and saved. Picking a different
 * language saves it and raises languageChanged for the caller to react to. Re-picking the current
 * one changes nothing.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sellatro.app.ui.theme.AppleUiLanguage
import kotlin.Unit

internal class AppleLanguageDropdownContent(
    private val ctx: Context,
    private val language: MutableState<String>,
    private val languageChanged: MutableState<Boolean>,
) {
    private fun languageValue(): String = language.value

    private fun setLanguageValue(value: String) {
        language.value = value
    }

    private fun setLanguageChanged(value: Boolean) {
        languageChanged.value = value
    }

    private fun onLanguagePicked(name: String) {
        // The picked name comes from the list built from the same options, so a match exists. If
        // names repeat, the first pair wins.
        val code = AppleUiLanguage.options.first { it.first == name }.second
        // This guard skips saving and leaves the flag down when the active language is chosen
        // again.
        if (code != languageValue()) {
            setLanguageValue(code)
            AppleUiLanguage.set(ctx, languageValue())
            setLanguageChanged(true)
        }
    }

    @Composable
    operator fun invoke() {
        // UI language — display name shown when collapsed, internal code drives logic.
        val options = AppleUiLanguage.options
        val nameList = options.map { it.first }
        // first throws if the stored code matches no option.
        val currentName = options.first { it.second == languageValue() }.first
        DropdownPicker(
            options = nameList,
            selected = currentName,
            onSelect = { onLanguagePicked(it) },
        )
    }
}
