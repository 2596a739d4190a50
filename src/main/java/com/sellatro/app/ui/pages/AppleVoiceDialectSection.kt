/*
 * Lays out the dialect settings: one row holds the dialect picker, then, unless the current
 * dialect id is "mandarin", a divider and a second row hold the dialect-output picker. Both states
 * are passed down to the pickers. The condition reads dialectState.value, so choosing Mandarin in
 * the first picker removes the output row on the next recomposition, and choosing another dialect
 * brings it back.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.components.DSDivider

@Composable
internal fun ColumnScope.AppleVoiceDialectSection(
    dialectChoices: List<Pair<String, String>>,
    ctx: android.content.Context,
    dialectState: androidx.compose.runtime.MutableState<String>,
    dialectOutputState: androidx.compose.runtime.MutableState<String>,
) {
    SettingsRow(
        label = "方言口音",
        icon = { Icon(Icons.Default.Face, contentDescription = null) },
        trailing = {
            AppleVoiceDialectContent(dialectChoices = dialectChoices, ctx = ctx, dialectState = dialectState)
        },
    )
    // The output option only applies to non-Mandarin dialects.
    if (dialectState.value != "mandarin") {
        DSDivider(inset = 16.dp)
        SettingsRow(
            label = "方言输出",
            trailing = {
                AppleVoiceDialectOutputContent(ctx = ctx, dialectOutputState = dialectOutputState)
            },
        )
    }
}
