/*
 * Draws two settings switches in a Compose column; each one mirrors a MutableState that the caller
 * owns and saves new values through a store helper, using the same Context.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.Experiments
import com.sellatro.app.store.HoldToTalkPref
import com.sellatro.app.ui.components.DSDivider

/**
 * 「按住说话」/「边说边出字」开关行：切换时先更新界面状态，再写入偏好。
 */
@Composable
internal fun ColumnScope.AppleVoiceSettingsRows(
    ctx: Context,
    hold: MutableState<Boolean>,
    live: MutableState<Boolean>,
) {
    // Reading hold.value during composition subscribes this composable, so the row redraws
    // whenever that state changes.
    ToggleRow("按住说话", hold.value,
        onChange = {
            hold.value = it
            HoldToTalkPref.setEnabled(ctx, it)
        })
    DSDivider(inset = 16.dp)
    // This switch saves through Experiments rather than HoldToTalkPref, and neither switch reads
    // or changes the other's state.
    ToggleRow("边说边出字", live.value,
        onChange = {
            live.value = it
            Experiments.setVoiceLivePreview(ctx, it)
        })
}
