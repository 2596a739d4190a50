/*
 * Renders the developer page's records section: a nested row that opens the polish records, and a
 * voice-clip row. The counts and clip totals come in as caller-owned states and are read only
 * inside the two small private composables that format them.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.AppleLabel
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ListAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DSSpace

@Composable
internal fun ColumnScope.DeveloperPageRecordsSection(
    onOpenPolishRecords: () -> Unit,
    saveVoiceOn: Boolean,
    counts: MutableState<Triple<Int, Int, Int>>,
    clips: MutableState<Pair<Int, Long>>
) {
    NestedListRow(Icons.Outlined.ListAlt, "调试记录", onClick = onOpenPolishRecords) { DeveloperPageCounts(counts) }
    DSDivider(inset = DSSpace.lg)
    // The subtitle depends on saveVoiceOn: one text gives the 1000-entry cap with the oldest
    // entries dropped, and the other says recordings are not kept.
    SettingsRow("录音记录", if (saveVoiceOn) "上限 1000 条，超出丢最旧的" else "「语音与润色 → 保存语音原文」关着，不留档") { DeveloperPageClips(clips) }
}

/** 说写记录 / 词典 / 快捷短语条数。 */
@Composable
private fun DeveloperPageCounts(counts: MutableState<Triple<Int, Int, Int>>) {
    // Only the triple's first element is shown as the count.
    AppleLabel("${counts.value.first} 条", color = DS.secondaryLabel, fontSize = DSFont.caption)
}

/** 录音条数与占用。 */
@Composable
private fun DeveloperPageClips(clips: MutableState<Pair<Int, Long>>) {
    // Integer division truncates to whole KB: 1536 gives 1 KB, and anything under 1024 shows 0 KB.
    AppleLabel("${clips.value.first} 条 · ${clips.value.second / 1024} KB", color = DS.secondaryLabel, fontSize = DSFont.caption)
}
