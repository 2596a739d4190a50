/*
 * Shows a dropdown of TranslatePref.LANGUAGES with the current target preselected. Picking a code
 * updates the shared state for the UI and persists it through TranslatePref.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.TranslatePref

class AppleLanguageTargetContent(
    private val ctx: Context,
    private val target: MutableState<String>,
) {
    @Composable
    operator fun invoke() = DropdownPicker(TranslatePref.LANGUAGES, target.value) { code ->
        target.value = code
        TranslatePref.setTarget(ctx, code)
    }
}
