/*
 * Shows the fixed DialectOutputPref options as a dropdown, with the label whose id matches
 * dialectOutputState selected; picking a label writes that label's id to dialectOutputState and to
 * DialectOutputPref.
 */
package com.sellatro.app.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun AppleVoiceDialectOutputContent(
    ctx: android.content.Context,
    dialectOutputState: androidx.compose.runtime.MutableState<String>,
) {
    // Keyed only on ctx because the option list comes from DialectOutputPref, not from a
    // parameter.
    val handleSelect = remember(ctx) {
        { label: String ->
            val id = com.sellatro.app.store.DialectOutputPref.options.first { it.first == label }.second
            dialectOutputState.value = id
            com.sellatro.app.store.DialectOutputPref.set(ctx, id)
        }
    }
    DropdownPicker(
        options = com.sellatro.app.store.DialectOutputPref.options.map { it.first },
        selected = com.sellatro.app.store.DialectOutputPref.options.first { it.second == dialectOutputState.value }.first,
        onSelect = handleSelect,
    )
}
