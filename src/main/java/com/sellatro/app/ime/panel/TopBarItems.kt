/*
 * Draws the top bar's brand block and its three-way mode switch. Both hand pointer handling to
 * shared gesture functions. Their callbacks are read through rememberUpdatedState, so the
 * pointerInput(Unit) loops, started once, still reach the current lambdas. Each SegTab keeps its
 * own pressed, open and highlighted-chip state: the gesture writes these, and the composable draws
 * the tab fill and a chip column beneath the tab.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.core.Haptics
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.ui.components.BrandMark
import com.sellatro.app.ui.theme.HarmonyKeyText

/** 顶栏的品牌块，画法同新手引导里的键盘顶栏：标志加「流声」。短点给出反馈并打开 App（[topBarTapGesture]）。 */
@Composable
internal fun BrandBlock(theme: KbTheme, modifier: Modifier, onOpenApp: () -> Unit) {
    val ctx = LocalContext.current
    // The brand block's pointerInput is keyed on Unit and never restarts, so onOpenApp is read
    // through this holder to pick up new lambdas.
    val open = rememberUpdatedState(onOpenApp)
    Row(modifier.pointerInput(Unit) { topBarTapGesture(true, { Haptics.keyTap(ctx) }) { open.value() } }.testTag("brand"),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        BrandMark(size = 20.dp, corner = 6.dp)
        HarmonyKeyText("流声", color = theme.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * 顶栏的模式切换 [LOGO | EN | 拼]，当前模式填色。点一下换到该模式；按住或下拉，标签下方给出它的胶囊，
 * 拖到一项松手即执行（[segTabGesture]）。
 */
@Composable
internal fun SegTabs(theme: KbTheme, mode: VMode, onTap: (VMode) -> Unit, chips: (VMode) -> List<Pair<String, () -> Unit>>) {
    Row(Modifier.background(theme.ring, RoundedCornerShape(9.dp)).padding(2.dp), horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The order is fixed (voice, English, pinyin), and each tab's chip list is rebuilt from
        // chips on every composition.
        for (m in listOf(VMode.VOICE, VMode.EN, VMode.PINYIN)) SegTab(theme, m, m == mode, { onTap(m) }, chips(m))
    }
}

@Composable
private fun SegTab(theme: KbTheme, m: VMode, active: Boolean, onTap: () -> Unit, chips: List<Pair<String, () -> Unit>>) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val pressed = remember { mutableStateOf(false) }
    val open = remember { mutableStateOf(false) }
    // -1 means no chip is highlighted; the close callback resets it along with open.
    val hot = remember { mutableStateOf(-1) }
    val tap = rememberUpdatedState(onTap)
    // The gesture reads the chip count and actions from this holder when each gesture begins, so a
    // changed chip list takes effect on the next press.
    val acts = rememberUpdatedState(chips)
    val ink = if (active) theme.segOnInk else theme.segOff
    // The tab is filled when it is the active mode, or while the finger is down on it.
    Box(Modifier.background(if (active || pressed.value) theme.segOn else Color.Transparent, RoundedCornerShape(7.dp))
        .pointerInput(Unit) {
            awaitEachGesture {
                // The arguments in order: haptic feedback, the tap action, opening the chips, the
                // chip count, setting the highlight, closing (which clears both), and running chip
                // i's action.
                segTabGesture({ Haptics.keyTap(ctx) }, { tap.value() }, { open.value = true }, acts.value.size, { hot.value = it },
                    { open.value = false; hot.value = -1 }, { acts.value[it].second() }, pressed, density)
            }
        }.padding(horizontal = 10.dp, vertical = 4.dp).testTag("tab-${m.name.lowercase()}"), contentAlignment = Alignment.Center) {
        if (m == VMode.VOICE) WaveMark(ink, BRAND_RED, 13.dp)
        else HarmonyKeyText(if (m == VMode.EN) "EN" else "拼", color = ink, fontSize = 13.sp, maxLines = 1)
        // 胶囊挂在标签下方，不占顶栏的位置；顶栏叠在键盘之上，胶囊盖住键盘。
        if (open.value) Box(Modifier.align(Alignment.BottomCenter).requiredSize(0.dp)) {
            Column(Modifier.wrapContentSize(Alignment.TopCenter, unbounded = true).padding(top = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                acts.value.forEachIndexed { i, (label, _) ->
                    HarmonyKeyText(label, color = theme.ink, fontSize = 14.sp, maxLines = 1,
                        modifier = Modifier.background(if (i == hot.value) theme.segOn else theme.ring, RoundedCornerShape(16.dp))
                            .padding(horizontal = 14.dp, vertical = 8.dp).testTag("chip-$label"))
                }
            }
        }
    }
}
