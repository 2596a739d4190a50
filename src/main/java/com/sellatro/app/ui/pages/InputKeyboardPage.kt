/*
 * Builds a scrollable settings screen in two sections inside a page scaffold. Stored preferences
 * are read once through the context into remembered values. Rows show those values, and toggles
 * write changes back through the matching pref object. Navigation to sub-pages goes through the
 * caller's callbacks.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.components.DSChevron
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.sellatro.app.store.FuzzyPref
import com.sellatro.app.store.HardVoiceHotkeyPref
import com.sellatro.app.store.KeyboardHeightPref
import com.sellatro.app.store.MixedEnglishPref
import com.sellatro.app.store.PinyinLayoutPref
import com.sellatro.app.store.SwipeTypingPref
import com.sellatro.app.ui.theme.DSSpace

/**
 * 输入与键盘设置页：键盘与拼音两个分区。
 * 动效 / 震动 / 声音见 [KeyEffectPage]，硬件按键等见 [HardKeyPage]。
 */
@Composable
fun InputKeyboardPage(
    onBack: () -> Unit,
    onOpenFuzzy: () -> Unit = {},
    onOpenKeyEffect: () -> Unit = {},
    onOpenHardKey: () -> Unit = {},
    onOpenLangVariant: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // These reads run only when the page first enters composition. fuzzyKeys and hotkey are plain
    // values, not state, so changing them does not recompose the page.
    val pinyinLayout = remember { mutableStateOf(PinyinLayoutPref.get(ctx)) }
    // The stored value is multiplied by 100 for percent display, so a stored 0.42 becomes 42f.
    val heightPercent = remember { mutableFloatStateOf(KeyboardHeightPref.get(ctx) * 100f) }
    val swipeTyping = remember { mutableStateOf(SwipeTypingPref.get(ctx)) }
    val fuzzyKeys = remember { FuzzyPref.get(ctx) }
    val mixedEnglish = remember { mutableStateOf(MixedEnglishPref.get(ctx)) }
    val hotkey = remember { HardVoiceHotkeyPref.get(ctx) }

    PageScaffold("输入与键盘", onBack) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(bottom = DSSpace.section),
        ) {
            SettingsSection("键盘") {
                // The mutable states are passed along so that the built content can update them.
                // The returned block is invoked with the section's receiver.
                InputKeyboardPageSettings(ctx, pinyinLayout, heightPercent, swipeTyping, hotkey, onOpenKeyEffect, onOpenHardKey)(this)
            }

            SettingsSection("拼音") {
                SettingsRow("语言变体", onClick = onOpenLangVariant, trailing = { DSChevron() })
                DSDivider(DSSpace.lg)
                // An empty set shows "未开启". Three groups would show "已开 3 组".
                SettingsRow("模糊音", if (fuzzyKeys.isEmpty()) "未开启" else "已开 ${fuzzyKeys.size} 组", onClick = onOpenFuzzy, trailing = { DSChevron() })
                DSDivider(DSSpace.lg)
                // The state is updated before the pref is persisted, so the switch redraws
                // immediately.
                SettingsRow("中英混输", "拼音键盘上直接打出英文单词", trailing = {
                    AppleSwitch(checked = mixedEnglish.value, onCheckedChange = { mixedEnglish.value = it; MixedEnglishPref.set(ctx, it) }, colors = accentSwitch())
                })
            }

        }
    }
}
