/*
 * Shows the placeholder text in the history section: a loading message while loaded is false, then
 * a message that there are no transfers from the last 7 days.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

@Composable
internal fun ColumnScope.AirDropEmptyLabel(loaded: MutableState<Boolean>) {
    // Because loaded.value is read here, the label updates when the reload coroutine sets it to
    // true.
    AppleLabel(
        text = if (loaded.value) "最近 7 天没有传送记录" else "正在读取…",
        modifier = Modifier.padding(DSSpace.lg),
        color = DS.secondaryLabel,
        fontSize = DSFont.caption
    )
}
