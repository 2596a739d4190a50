/*
 * Places one settings row in a column, with its switch bound to the caller's bubbleOn state.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.BubbleSettingRow(ctx: Context, bubbleOn: MutableState<Boolean>) {
    // ctx and bubbleOn are passed unchanged to BubbleSwitchContent.
    SettingsRow(
        label = "全键盘 · 按键气泡",
        desc = "按下字母键时显示放大气泡",
    ) { BubbleSwitchContent(ctx, bubbleOn) }
}
