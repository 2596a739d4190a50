package com.sellatro.app.ui.pages

import android.content.Context
import android.view.KeyEvent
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
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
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
            .onPreviewKeyEvent { ev ->
                if (!recording.value) return@onPreviewKeyEvent false
                // The native key code is used so it can be compared with Android's KeyEvent
                // constants and passed to isModifierKey.
                val nc = ev.nativeKeyEvent.keyCode
                when (ev.type) {
                    KeyEventType.KeyDown -> {
                        // Esc cancels without saving, so the earlier hotkey is kept.
                        if (nc == KeyEvent.KEYCODE_ESCAPE) {
                            recording.value = false
                            hint.value = ""
                            held.clear()
                            soloMod.value = -1
                        } else if (KeyEvent.isModifierKey(nc)) {
                            held.add(nc)
                            // A lone modifier becomes the hotkey once it is released.
                            soloMod.value = if (held.size == 1) nc else -1
                        } else {
                            // Any non-modifier key ends recording at once. Its native meta state
                            // carries the modifiers still held, so Ctrl+F5 is saved as the Ctrl
                            // meta bits plus KEYCODE_F5.
                            held.add(nc)
                            soloMod.value = -1
                            saveHardKeyHotkey(
                                ctx, held, hotkey, hint, recording, soloMod,
                                HardVoiceHotkeyPref.Hotkey(ev.nativeKeyEvent.metaState, nc),
                            )
                        }
                        // Every key is consumed while recording, so it cannot move focus or reach
                        // other handlers.
                        true
                    }
                    KeyEventType.KeyUp -> {
                        // A lone modifier is saved on release with meta state 0. This happens only
                        // if no other key went down meanwhile: a second key resets soloMod to -1,
                        // and the check on held stops a partial release from counting.
                        if (soloMod.value >= 0 && nc == soloMod.value && held.size == 1) {
                            saveHardKeyHotkey(
                                ctx, held, hotkey, hint, recording, soloMod,
                                HardVoiceHotkeyPref.Hotkey(0, nc),
                            )
                        } else {
                            // Releasing any other key only shrinks the held set. It never saves.
                            held.remove(nc)
                        }
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
        verticalArrangement = Arrangement.spacedBy(DSSpace.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = if (recording.value) "请在外接键盘上按下快捷键…\n按 Esc 取消" else {
                hotkey.value?.let { HardVoiceKey.label(it) } ?: "未设置"
            },
            color = if (recording.value) DS.accent else DS.label,
            fontSize = DSFont.row,
            fontWeight = FontWeight.SemiBold,
        )
        if (hint.value.isNotEmpty()) {
            Text(hint.value, color = DS.danger, fontSize = DSFont.caption)
        }
    }

    DSDivider(DSSpace.lg)

    SettingsRow(
        title = if (recording.value) "取消录制" else "录制快捷键",
        onClick = {
            if (recording.value) {
                // held and soloMod may keep stale values here. Starting a new recording resets
                // them.
                recording.value = false
                hint.value = ""
            } else {
                recording.value = true
                hint.value = ""
                held.clear()
                soloMod.value = -1
            }
        },
    )

    if (hotkey.value != null && !recording.value) {
        DSDivider(DSSpace.lg)
        SettingsRow(
            title = "清除快捷键",
            onClick = { saveHardKeyHotkey(ctx, held, hotkey, hint, recording, soloMod, null) },
        )
    }
}

/**
 * Passing null clears the hotkey. Also ends recording and resets the per-recording key tracking.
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
