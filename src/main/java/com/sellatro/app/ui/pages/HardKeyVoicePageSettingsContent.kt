/*
 * Renders the hardware-key voice hotkey settings: a focusable header that shows the current hotkey
 * or a recording prompt, a row that toggles recording, and a row that clears the hotkey. All state
 * lives in the caller-owned MutableStates and the held set, which this code and the key handler
 * both read and write. Starting a recording resets held and soloMod. Clearing goes through
 * saveHardKeyHotkey with null, which also ends recording.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import com.sellatro.app.ime.HardVoiceKey
import com.sellatro.app.store.HardVoiceHotkeyPref
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

// ─── Settings content ─────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.HardKeyVoicePageSettingsContent(
    ctx: Context,
    hotkey: MutableState<HardVoiceHotkeyPref.Hotkey?>,
    recording: MutableState<Boolean>,
    hint: MutableState<String>,
    soloMod: MutableState<Int>,
    held: HashSet<Int>,
    focus: FocusRequester,
) {
    // Wrapping Column gets both the hardware-key handler and focus, so key
    // presses are captured here while recording.
    Column(
        modifier = Modifier.fillMaxWidth()
            .focusRequester(focus)
            .onPreviewKeyEvent(HardKeyVoiceKeyHandler(held, recording, soloMod, hint, ctx, hotkey))
            .focusable()
            .padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
        verticalArrangement = Arrangement.spacedBy(DSSpace.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = if (recording.value) "请在外接键盘上按下快捷键…\n按 Esc 取消" else {
                // With no hotkey stored the label falls back to "未设置"; otherwise
                // HardVoiceKey.label formats it.
                hotkey.value?.let { HardVoiceKey.label(it) } ?: "未设置"
            },
            color = if (recording.value) DS.accent else DS.label,
            fontSize = DSFont.row,
            fontWeight = FontWeight.SemiBold,
        )
        // The hint line appears only when non-empty, and both branches of the record toggle blank
        // it.
        if (hint.value.isNotEmpty()) {
            Text(hint.value, color = DS.danger, fontSize = DSFont.caption)
        }
    }

    DSDivider(DSSpace.lg)

    SettingsRow(
        title = if (recording.value) "取消录制" else "录制快捷键",
        onClick = {
            if (recording.value) {
                // Cancelling leaves held and soloMod untouched; only starting a recording or
                // saveHardKeyHotkey clears them.
                recording.value = false
                hint.value = ""
            } else {
                recording.value = true
                hint.value = ""
                // A new capture starts from the same cleared held/soloMod state that
                // saveHardKeyHotkey leaves behind.
                held.clear()
                soloMod.value = -1
            }
        },
    )

    // Clearing is offered only while a hotkey exists and no recording is running.
    if (hotkey.value != null && !recording.value) {
        DSDivider(DSSpace.lg)
        SettingsRow(
            title = "清除快捷键",
            onClick = { saveHardKeyHotkey(ctx, held, hotkey, hint, recording, soloMod, null) },
        )
    }
}

/**
 * Shared by saving and clearing, where an hk of null removes the hotkey; the in-memory state is
 * updated before hk goes to HardVoiceHotkeyPref.set, and recording ends afterwards.
 */
private fun saveHardKeyHotkey(
    ctx: Context,
    held: HashSet<Int>,
    hotkey: MutableState<HardVoiceHotkeyPref.Hotkey?>,
    hint: MutableState<String>,
    recording: MutableState<Boolean>,
    soloMod: MutableState<Int>,
    hk: HardVoiceHotkeyPref.Hotkey?,
) {
    held.clear()
    hotkey.value = hk
    hint.value = ""
    HardVoiceHotkeyPref.set(ctx, hk)
    recording.value = false
    soloMod.value = -1
}
