/*
 * Shows a dropdown of dialect labels with the label whose id matches dialectState selected;
 * picking a label writes that label's id to dialectState and to DialectPref.
 */
package com.sellatro.app.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun AppleVoiceDialectContent(
    dialectChoices: List<Pair<String, String>>,
    ctx: android.content.Context,
    dialectState: androidx.compose.runtime.MutableState<String>,
) {
    // The remembered handler is rebuilt when dialectChoices or ctx changes, so it never looks
    // labels up in a stale list.
    val handleSelect = remember(dialectChoices, ctx) {
        { label: String ->
            val id = dialectChoices.first { it.first == label }.second
            dialectState.value = id
            com.sellatro.app.store.DialectPref.set(ctx, id)
        }
    }
    DropdownPicker(
        options = dialectChoices.map { it.first },
        selected = dialectChoices.first { it.second == dialectState.value }.first,
        onSelect = handleSelect,
    )
}
