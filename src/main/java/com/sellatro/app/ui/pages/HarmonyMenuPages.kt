package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import com.sellatro.app.store.HardVoiceHotkeyPref
import com.sellatro.app.ui.theme.DSSpace

// ============================================================
//  外接键盘快捷键页
// ============================================================

/**
 * 外接键盘快捷键页：设置外接键盘上开始/结束语音输入的快捷键。
 * 录制时请求焦点以接收真实键盘事件；修改后下次调出键盘生效。
 */
@Composable
fun HardKeyVoicePage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The preference is read once, on first composition. It is not re-read afterwards.
    var hotkey by remember { mutableStateOf(HardVoiceHotkeyPref.get(ctx)) }
    var recording by remember { mutableStateOf(false) }
    var hint by remember { mutableStateOf("") }
    // A plain set, not Compose state, so adding or removing codes never triggers recomposition.
    // remember keeps one instance across recompositions.
    val held = remember { HashSet<Int>() }                    // 当前按住的按键码
    // -1 means no lone modifier is pending.
    var soloMod by remember { mutableStateOf(-1) }            // 单独按下的修饰键（松手前待判定）
    val focus = remember { FocusRequester() }

    // Keyed on recording, so focus is requested again each time recording turns on. runCatching
    // absorbs the exception requestFocus throws while the requester is not yet attached to a
    // focusable node.
    LaunchedEffect(recording) { if (recording) runCatching { focus.requestFocus() } }

    PageScaffold("外接键盘", onBack) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsSection("语音快捷键", "用外接键盘打字时，按一下快捷键开始语音输入，再按一下结束并上屏。建议用组合键（如 Ctrl + Shift + V）或单按右 Alt，避免和 App 自己的快捷键冲突。修改后下次调出键盘生效。") {
                HardKeyVoiceSettings(
                    focus = focus,
                    held = held,
                    ctx = ctx,
                    recording = recording,
                    setRecording = { recording = it },
                    soloMod = soloMod,
                    setSoloMod = { soloMod = it },
                    hint = hint,
                    setHint = { hint = it },
                    hotkey = hotkey,
                    setHotkey = { hotkey = it },
                )
            }
        }
    }
}
