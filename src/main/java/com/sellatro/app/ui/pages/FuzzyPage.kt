/*
 * Shows a settings screen for fuzzy pinyin matching, with a master switch and, while it is on, a
 * wrapping row of toggle chips, one per entry in FuzzyPref.PAIRS. The enabled pair keys live in
 * fuzzyKeys, and an empty set means the feature is off. Every change goes through persist, which
 * keeps the screen, the stored preference and PinyinEngine holding the same set.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sellatro.app.ime.panel.PinyinEngine
import com.sellatro.app.store.FuzzyPref
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

@Composable
fun FuzzyPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Read from FuzzyPref only when the page first enters composition; remember keeps that value
    // afterwards, so later changes come only through persist.
    val fuzzyKeys = remember { mutableStateOf(FuzzyPref.get(ctx)) }
    // 关闭时记住上次的选择，再开启时恢复
    val lastKeys = remember { mutableStateOf(if (fuzzyKeys.value.isEmpty()) FuzzyPref.DEFAULT else fuzzyKeys.value) }

    PageScaffold("模糊音", onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section)) {
            SettingsSection {
                SettingsRow("开启模糊音",
                    if (fuzzyKeys.value.isEmpty()) "已关闭" else "已启用 ${fuzzyKeys.value.size} 组") {
                    // Switching on restores lastKeys. Switching off writes an empty set but leaves
                    // lastKeys alone, because persist records only non-empty sets.
                    AppleSwitch(!fuzzyKeys.value.isEmpty(), { on ->
                        persist(ctx, fuzzyKeys, lastKeys,
                            if (on) lastKeys.value else emptySet())
                    }, colors = accentSwitch())
                }
            }
            // 已开启才显示下方具体的混淆音开关
            if (!fuzzyKeys.value.isEmpty()) {
                SettingsSection(title = "混淆音对") {
                    FlowRow(
                        Modifier.fillMaxWidth()
                            .padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        FuzzyPref.PAIRS.forEach { p ->
                            val on = p.key in fuzzyKeys.value
                            // Tapping a chip removes its key if selected, otherwise adds it.
                            // Removing the last key, e.g. {"zh"} minus "zh", gives an empty set,
                            // which turns the feature off and hides this section, while lastKeys
                            // still holds {"zh"} for the switch to restore.
                            Text(
                                text = if (on) "✓ ${p.label}" else p.label,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(if (on) DS.accent else DS.chipBG)
                                    .clickable {
                                        persist(ctx, fuzzyKeys, lastKeys,
                                            if (on) fuzzyKeys.value - p.key else fuzzyKeys.value + p.key)
                                    }
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                                color = if (on) Color.White else DS.label,
                                fontSize = DSFont.caption,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Applies a new key set to the Compose state, storage and the engine in one step, so no caller can
 * update one and miss another.
 */
private fun persist(
    ctx: Context,
    fuzzyKeys: MutableState<Set<String>>,
    lastKeys: MutableState<Set<String>>,
    keys: Set<String>,
) {
    fuzzyKeys.value = keys
    // Skipping empty sets is what lets the off state remember the previous selection.
    if (keys.isNotEmpty()) lastKeys.value = keys
    FuzzyPref.set(ctx, keys)
    PinyinEngine.setFuzzyPairs(keys)
}
