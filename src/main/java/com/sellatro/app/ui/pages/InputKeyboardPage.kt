package com.sellatro.app.ui.pages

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
    // Each value is paired with a setter lambda below, so the section composables can change this
    // page's state and trigger recomposition.
    var pinyinLayout by remember { mutableStateOf(PinyinLayoutPref.get(ctx)) }
    // Stored as a fraction and shown as a percentage, so a stored 0.35 becomes 35 here.
    var heightPercent by remember { mutableFloatStateOf(KeyboardHeightPref.get(ctx) * 100f) }
    var swipeTyping by remember { mutableStateOf(SwipeTypingPref.get(ctx)) }
    // Read once when the page enters composition; this page keeps no setter for it, unlike the
    // values held in mutable state.
    val fuzzyKeys = remember { FuzzyPref.get(ctx) }
    var mixedEnglish by remember { mutableStateOf(MixedEnglishPref.get(ctx)) }
    val hotkey = remember { HardVoiceHotkeyPref.get(ctx) }

    PageScaffold("输入与键盘", onBack) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(bottom = DSSpace.section),
        ) {
            SettingsSection("键盘") {
                // Arguments are positional, so their order must match the parameter list of
                // keyboardSectionContent.
                keyboardSectionContent(
                    onOpenKeyEffect, onOpenHardKey, ctx,
                    pinyinLayout, { pinyinLayout = it },
                    heightPercent, { heightPercent = it },
                    hotkey,
                    swipeTyping, { swipeTyping = it },
                )
            }

            SettingsSection("拼音") {
                pinyinSectionContent(
                    onOpenLangVariant, onOpenFuzzy, fuzzyKeys,
                    ctx,
                    mixedEnglish, { mixedEnglish = it },
                )
            }

        }
    }
}
