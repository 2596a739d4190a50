package com.sellatro.app.ui.pages

import android.view.KeyEvent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.sellatro.app.ime.HardVoiceKey
import com.sellatro.app.store.HardVoiceHotkeyPref
import com.sellatro.app.store.LangVariantPref
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.delay

private fun setSoloMod(state: MutableState<Int>, value: Int) {
    state.value = value
}

/** Stores the new hotkey and ends recording. */
private fun saveHotkey(
    ctx: android.content.Context,
    held: HashSet<Int>,
    hotkey: MutableState<HardVoiceHotkeyPref.Hotkey?>,
    hint: MutableState<String>,
    recording: MutableState<Boolean>,
    soloMod: MutableState<Int>,
    h: HardVoiceHotkeyPref.Hotkey,
) {
    // Updates the UI state, the stored pref and the live HardVoiceKey, so all three hold the same
    // hotkey.
    setHotkeyState(hotkey, h)
    HardVoiceHotkeyPref.set(ctx, h)
    HardVoiceKey.setHotkey(h)
    setHint(hint, "")
    setRecording(recording, false)
    // Reset so the next recording starts with no held modifiers.
    held.clear(); setSoloMod(soloMod, -1)
}

/** 录制中接收实体键盘的每一个键：单独的修饰键按下不算，等它松开才记；组合键按下即记。 */
private fun onRecordKey(
    held: HashSet<Int>, recording: MutableState<Boolean>, soloMod: MutableState<Int>,
    hint: MutableState<String>, ctx: android.content.Context,
    hotkey: MutableState<HardVoiceHotkeyPref.Hotkey?>, e: KeyEvent,
): Boolean {
    // When not recording, return false so the key reaches normal input; while recording, every key
    // is consumed (true) and never typed.
    if (!recording.value) return false
    val code = e.keyCode
    fun isHeld(a: Int, b: Int) = held.contains(a) || held.contains(b)

    if (e.action == KeyEvent.ACTION_DOWN) {
        // Auto-repeat downs are ignored, so holding a key does not save or hint again.
        if (e.repeatCount > 0) return true
        if (HardVoiceKey.isModifier(code)) {
            // soloMod keeps a modifier only while it is the only one held; a second modifier
            // resets it to -1.
            held.add(code); setSoloMod(soloMod, if (held.size == 1) code else -1); return true
        }
        // Any non-modifier down breaks a solo-modifier press, so the later modifier up will not
        // save it.
        setSoloMod(soloMod, -1)
        val ctrl = isHeld(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_CTRL_RIGHT)
        val alt = isHeld(KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ALT_RIGHT)
        val shift = isHeld(KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT)
        val meta = isHeld(KeyEvent.KEYCODE_META_LEFT, KeyEvent.KEYCODE_META_RIGHT)
        if (!ctrl && !alt && !shift && !meta) {
            if (code == KeyEvent.KEYCODE_ESCAPE) { setRecording(recording, false); setHint(hint, ""); return true } // 单独 Esc：取消录制，不当成热键
            // Without a modifier, only F1–F12 go on to be saved.
            if (code in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12) { /* 单独的 F1–F12 允许 */ }
            else { setHint(hint, "单独的打字键会影响正常输入，请加上 Ctrl / Alt / Shift 等一起按"); return true }
        } else if (shift && !ctrl && !alt && !meta) { // Shift+字母会打大写
            setHint(hint, "Shift + 字母是打大写，请换成带 Ctrl 或 Alt 的组合"); return true
        }
        saveHotkey(ctx, held, hotkey, hint, recording, soloMod,
            HardVoiceHotkeyPref.Hotkey(code, ctrl, alt, shift, meta))
        return true
    }
    if (e.action == KeyEvent.ACTION_UP) {
        if (HardVoiceKey.isModifier(code)) {
            // Matches only if this modifier went down first and no other key went down since.
            if (soloModValue(soloMod) == code) {   // 只按过它、再没按别的键 → 记为单修饰键
                // It leaves held before the when, so the Shift branch, which saves nothing, still
                // keeps held accurate.
                setSoloMod(soloMod, -1); held.remove(code)
                when (code) {
                    // 单按 Shift 用于切换中/英，不能作热键
                    KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT -> {
                        setHint(hint, "单按 Shift 是切换中/英，请换一个键（如右 Alt）")
                        return true
                    }
                    else -> saveHotkey(ctx, held, hotkey, hint, recording, soloMod,
                        HardVoiceHotkeyPref.Hotkey(code, false, false, false, false))
                }
                return true
            } else held.remove(code)
        }
    }
    return true
}

@Composable
fun LangVariantPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val zh = remember { mutableStateOf(LangVariantPref.zh(ctx)) }
    val en = remember { mutableStateOf(LangVariantPref.en(ctx)) }

    // 进入页面时从账号刷新一次，稍等后重新读取并展示。
    LaunchedEffect(Unit) {
        LangVariantPref.refreshFromAccount(ctx)
        // Waits a fixed 1200 ms before rereading; nothing here checks that the refresh has
        // finished.
        delay(1200)
        setZhVariant(zh, LangVariantPref.zh(ctx))
        setEnVariant(en, LangVariantPref.en(ctx))
    }

    PageScaffold("语言变体", onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section)) {
            SettingsSection(
                footer = "选择每种语言的首选变体，语音输出会按该地区的用字和标点习惯呈现。英语变体只在翻译成英语时生效。",
            ) {
                langVariantOptions(ctx, zh, en)
            }
        }
    }
}
