/*
 * Renders three developer rows (write self-check, on-disk size and learned words), each showing a
 * caption label read from caller-owned state. The section only reads these state holders and never
 * writes them. Because the holders are Compose state, the labels recompose when the caller updates
 * them.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.AppleLabel
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DSSpace

/** 开发者菜单：写入自检 / 落盘大小 / 学过的词。 */
@Composable
internal fun ColumnScope.DeveloperSettingsSection(
    writeProbe: MutableState<String>,
    ctx: Context,
    learningBytes: MutableState<Long>,
    learned: MutableIntState,
) {
    SettingsRow(
        title = "写入自检",
        trailing = {
            WriteProbeRowContent(writeProbe)
        },
    )
    // Inset dividers sit only between rows, so none follows the last row.
    DSDivider(inset = DSSpace.lg)
    SettingsRow(
        title = "落盘大小",
        trailing = {
            StorageSizeRowContent(ctx, learningBytes)
        },
    )
    DSDivider(inset = DSSpace.lg)
    SettingsRow(
        title = "学过的词",
        trailing = {
            LearnedWordsRowContent(learned)
        },
    )
}

@Composable
private fun WriteProbeRowContent(writeProbe: MutableState<String>) {
    // Only the exact text 失败 turns the label to the danger colour; any other probe text stays
    // secondary.
    AppleLabel(writeProbe.value, color = if (writeProbe.value == "失败") DS.danger else DS.secondaryLabel, fontSize = DSFont.caption)
}

@Composable
private fun StorageSizeRowContent(ctx: Context, learningBytes: MutableState<Long>) {
    // The platform formats the byte count into a short, locale-aware size, such as 1.2 MB.
    AppleLabel(android.text.format.Formatter.formatShortFileSize(ctx, learningBytes.value), color = DS.secondaryLabel, fontSize = DSFont.caption)
}

@Composable
private fun LearnedWordsRowContent(learned: MutableIntState) {
    AppleLabel("${learned.intValue} 个", color = DS.secondaryLabel, fontSize = DSFont.caption)
}
