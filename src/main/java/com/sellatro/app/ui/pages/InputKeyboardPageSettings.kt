/*
 * Builds the keyboard section of the input settings page as a column of rows separated by
 * dividers: layout picker, key feedback entry, an inline height slider, external keyboard hotkey
 * entry and a swipe typing switch. The caller owns the mutable states and passes them in. Each
 * control writes its state and the matching preference in the same callback, so the UI and the
 * stored value change together. The key feedback and hotkey rows only call back to the caller,
 * which decides what to open.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.store.SwipeTypingPref
import com.sellatro.app.store.PinyinLayoutPref
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.sellatro.app.store.HardVoiceHotkeyPref
import com.sellatro.app.store.KeyboardHeightPref
import com.sellatro.app.ui.components.DSChevron
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

/**
 * The hotkey is a plain value, not a state, so its row shows whatever the caller passed when this
 * object was built.
 */
internal class InputKeyboardPageSettings(
    private val ctx: Context,
    private val pinyinLayout: MutableState<String>,
    private val heightPercent: MutableFloatState,
    private val swipeTyping: MutableState<Boolean>,
    private val hotkey: HardVoiceHotkeyPref.Hotkey?,
    private val onOpenKeyEffect: () -> Unit,
    private val onOpenHardKey: () -> Unit
) {
    @Composable
    operator fun invoke(settingsSection: ColumnScope) {
        SettingsRow(title = "键盘布局", trailing = { PinyinLayoutContent(ctx, pinyinLayout) })
        DSDivider(DSSpace.lg)
        SettingsRow(
            "按键反馈",
            "声音、振动与按键表现",
            onClick = onOpenKeyEffect,
            trailing = { DSChevron() }
        )
        DSDivider(DSSpace.lg)
        // 键盘高度（内联滑块）
        Column(
            modifier = Modifier.padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "键盘高度",
                    fontSize = DSFont.row,
                    color = DS.label
                )
                // The weighted empty box takes the leftover width, pushing the percentage to the
                // row's right edge.
                Box(Modifier.weight(1f))
                Text(
                    "${heightPercent.floatValue.toInt()}%",
                    fontSize = DSFont.row,
                    color = DS.secondaryLabel
                )
            }
            // The slider works in percent within the pref's 80 to 120 and saves a ratio, so 110 is stored as
            // 1.1. Each drag step writes the preference, not only the final value.
            Slider(
                value = heightPercent.floatValue,
                onValueChange = remember(ctx) {
                    { it: Float ->
                        heightPercent.floatValue = it
                        // 以比例保存，滑块显示为百分比
                        KeyboardHeightPref.set(ctx, it / 100f)
                    }
                },
                valueRange = KeyboardHeightPref.MIN_SCALE * 100f..KeyboardHeightPref.MAX_SCALE * 100f,
                colors = accentSlider()
            )
        }
        DSDivider(DSSpace.lg)

        // 外接键盘（硬键入口）
        SettingsRow(
            title = "外接键盘",
            detail = "语音快捷键",
            onClick = onOpenHardKey,
            trailing = { HotkeyContent(hotkey) }
        )
        DSDivider(DSSpace.lg)

        // 滑行输入
        SettingsRow(
            title = "滑行输入",
            detail = "全键盘、九宫格滑出拼音词，英文可滑出单词",
            trailing = { SwipeTypingContent(ctx, swipeTyping) }
        )
    }
}

/** 键盘布局：九宫格 / 全键盘 / 14 键。 */
@Composable
internal fun PinyinLayoutContent(ctx: Context, pinyinLayout: MutableState<String>) {
    // The picker works only with display labels, so the chosen label has to be mapped back to a
    // layout key in the callback.
    DropdownPicker(
        listOf(PinyinLayoutPref.NINE, PinyinLayoutPref.FULL, PinyinLayoutPref.DUAL14).map { PinyinLayoutPref.label(it) },
        PinyinLayoutPref.label(pinyinLayout.value),
    ) { label ->
        val v = listOf(PinyinLayoutPref.NINE, PinyinLayoutPref.FULL, PinyinLayoutPref.DUAL14).first { PinyinLayoutPref.label(it) == label }
        // The state is updated first so the picker redraws with the new label, then the choice is
        // persisted.
        pinyinLayout.value = v
        PinyinLayoutPref.set(ctx, v)
    }
}

/** 外接键盘语音快捷键的当前设置。 */
@Composable
internal fun HotkeyContent(hotkey: HardVoiceHotkeyPref.Hotkey?) {
    // Modifiers are always joined in the order Ctrl, Alt, Shift, Meta, then the key name without
    // its KEYCODE_ prefix; Ctrl and Shift with KEYCODE_A gives "Ctrl+Shift+A". A null hotkey shows
    // 未设置.
    val text = hotkey?.let { h ->
        listOfNotNull("Ctrl".takeIf { h.ctrl }, "Alt".takeIf { h.alt }, "Shift".takeIf { h.shift }, "Meta".takeIf { h.meta },
            android.view.KeyEvent.keyCodeToString(h.code).removePrefix("KEYCODE_")).joinToString("+")
    } ?: "未设置"
    Text(text, color = DS.secondaryLabel, fontSize = DSFont.row)
}

/**
 * Each toggle sets the state and saves the preference at once, with no confirmation step.
 */
@Composable
internal fun SwipeTypingContent(ctx: Context, swipeTyping: MutableState<Boolean>) {
    AppleSwitch(checked = swipeTyping.value, onCheckedChange = { swipeTyping.value = it; SwipeTypingPref.set(ctx, it) }, colors = accentSwitch())
}
