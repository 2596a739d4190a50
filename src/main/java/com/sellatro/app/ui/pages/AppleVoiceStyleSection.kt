package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.sellatro.app.store.PolishStyle

@Composable
internal fun ColumnScope.AppleVoiceStyleSection(
    styleChoices: List<Pair<String, PolishStyle>>,
    ctx: android.content.Context,
    styleState: androidx.compose.runtime.MutableState<PolishStyle>,
    lockedState: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The lock flag is passed through so the picker can raise it when a locked style is chosen;
    // this row only hosts the picker, and says why while the flag is up.
    SettingsRow(
        label = "润色风格",
        desc = if (lockedState.value) "升级 Pro 后可切换风格" else null,
        icon = { Icon(Icons.Default.Edit, contentDescription = null) },
        trailing = {
            AppleVoiceStyleContent(
                styleChoices = styleChoices,
                ctx = ctx,
                styleState = styleState,
                lockedState = lockedState,
            )
        },
    )
}
