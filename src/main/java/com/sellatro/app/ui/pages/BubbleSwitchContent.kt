/*
 * Renders a switch bound to a shared Boolean state. Toggling it updates that state, so the UI
 * recomposes at once, and saves the new value through KeyBubblePref.setEnabled.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.sellatro.app.store.KeyBubblePref
import com.sellatro.app.ui.theme.DS

/** 按键气泡开关（SettingsRow 的尾部内容）。 */
@Composable
internal fun BubbleSwitchContent(ctx: Context, bubbleOn: MutableState<Boolean>) {
    // Only the checked-state colours are set here: a white thumb over an accent-coloured track and
    // border.
    AppleSwitch(
        checked = bubbleOn.value,
        onCheckedChange = {
            bubbleOn.value = it
            KeyBubblePref.setEnabled(ctx, it)
        },
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = DS.accent,
            checkedBorderColor = DS.accent,
        ),
    )
}
