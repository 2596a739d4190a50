/*
 * Offers TranslatePref.LANGUAGES in a dropdown. A choice sets targetLang first, so the dropdown
 * shows it immediately, then stores it with TranslatePref.setTarget.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sellatro.app.store.TranslatePref

// 目标语言 dropdown, saved to TranslatePref.
internal class TargetLangPicker(
    private val ctx: Context,
    private val targetLang: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
    DropdownPicker(
        options = TranslatePref.LANGUAGES,
        selected = targetLang.value,
        onSelect = remember(ctx) {
            { v: String ->
                targetLang.value = v
                // The callback is remembered across recompositions and rebuilt only when ctx
                // changes.
                TranslatePref.setTarget(ctx, v)
            }
        },
    )
    }
}
