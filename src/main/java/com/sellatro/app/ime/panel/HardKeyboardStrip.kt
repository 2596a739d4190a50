/*
 * Draws the bottom strip shown in hardware-keyboard mode and picks between two layouts from
 * pinyin.typing: a scrolling row of pinyin candidates, or a right-aligned card of four action
 * cells. State comes in through PinyinState and the english and punctHalf flags. Actions go out
 * through pinyin.commit for candidates and through the four callback lambdas for the cells. Each
 * clickable element sets canFocus to false, which keeps it out of focus traversal.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatro.app.ime.KbTheme
import com.sellatro.app.ui.theme.HarmonyKeyText

// 首个候选的高亮色
private val HARD_HILITE = Color(0xFF0A59F7)

/**
 * Height of the strip's content area; bottomInset is added on top of this.
 */
private val STRIP_H = 52.dp
/**
 * Width of each action cell; the cell height of 40.dp is set directly in PillCell.
 */
private val PILL_CELL = 44.dp

/** 硬键盘模式下的底部条：输入中显示拼音与候选，否则显示中英切换、标点、语音输入与软键盘入口。 */
@Composable
fun HardKeyboardStrip(
    theme: KbTheme,
    pinyin: PinyinState,
    english: Boolean,
    punctHalf: Boolean,
    bottomInset: Dp,
    onToggleLang: () -> Unit,
    onTogglePunct: () -> Unit,
    onMic: () -> Unit,
    onSoftKeyboard: () -> Unit,
) {
    // background comes before padding, so the bottomInset area is also filled with panelBg, and
    // height applies inside that padding; with a 24.dp inset the strip is 76.dp tall.
    Box(
        modifier = Modifier.fillMaxWidth().background(theme.panelBg).padding(bottom = bottomInset).height(STRIP_H).testTag("hard-keyboard-strip"),
    ) {
        // This branch is recomputed from pinyin.typing on each recomposition, so the candidate row
        // and the action card never appear together.
        if (pinyin.typing) {
            // 输入中：单行横排候选
            Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // 拼音预览，为空时显示原始输入
                HarmonyKeyText((pinyin.preview.ifEmpty { pinyin.buffer }), modifier = Modifier.padding(end = 12.dp).testTag("hard-strip-pinyin"), color = theme.sub, fontSize = 13.sp, maxLines = 1)
                // 候选横排可滚动，最多 24 个，前 9 个带编号
                Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The index i drives the test tag, the number prefix and the first-item
                    // highlight; clicking commits that candidate object directly rather than its
                    // position.
                    pinyin.candidates.take(24).forEachIndexed { i, c ->
                        Row(Modifier.focusProperties { canFocus = false }.clickable { pinyin.commit(c) }.padding(vertical = 8.dp).testTag("hard-cand-$i"), verticalAlignment = Alignment.CenterVertically) {
                            // Labels are one-based, so the candidate at index 3 shows "4"; from
                            // index 9 onward no number is drawn.
                            if (i < 9) HarmonyKeyText("${i + 1}", Modifier.padding(end = 3.dp), color = theme.sub, fontSize = 13.sp)
                            // Only index 0 gets the highlight colour and Medium weight; all other
                            // candidates use cardInk with Normal weight.
                            HarmonyKeyText(c.text, color = if (i == 0) HARD_HILITE else theme.cardInk, fontSize = 21.sp, fontWeight = if (i == 0) FontWeight.Medium else FontWeight.Normal, maxLines = 1)
                        }
                    }
                }
            }
        } else {
            // 未输入：靠右的圆角卡片，内含中英切换、标点、语音输入、显示软键盘四格
            Row(
                Modifier.align(Alignment.CenterEnd).padding(end = 12.dp).shadow(elevation = 6.dp, shape = RoundedCornerShape(10.dp), ambientColor = Color(0x22000000), spotColor = Color(0x22000000)).background(theme.card, RoundedCornerShape(10.dp)).border(0.5.dp, Color(if (theme.dark) 0xFF3A3A3C else 0xFFE3E3E6), RoundedCornerShape(10.dp)).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The glyph shows the current language, so when english is true it reads "英".
                PillCell("切换中英文", onToggleLang) { HarmonyKeyText(if (english) "英" else "中", color = theme.cardInk, fontSize = 16.sp, fontWeight = FontWeight.Medium) }
                // The accessibility label and the glyph both follow punctHalf, so they always
                // describe the same punctuation mode.
                PillCell(if (punctHalf) "英文标点" else "中文标点", onTogglePunct) { HarmonyKeyText(if (punctHalf) ".," else "。，", color = theme.cardInk, fontSize = 15.sp) }
                PillCell("语音输入", onMic) { HarmonyMicGlyph(theme.cardInk, 20f) }
                // The icon's contentDescription is null, so the cell label is the only spoken
                // description.
                PillCell("显示软键盘", onSoftKeyboard) {
                    Icon(Icons.Outlined.Keyboard, contentDescription = null, Modifier.size(20.dp), tint = theme.cardInk)
                }
            }
        }
    }
}

/** 圆角卡片内的一格按钮：内容居中，label 作为无障碍描述。 */
@Composable
private fun PillCell(label: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    // mergeDescendants is false, so the label is attached to the cell node and its child content
    // keeps its own semantics.
    Box(
        modifier = Modifier.size(PILL_CELL, 40.dp).focusProperties { canFocus = false }.clickable(onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { content() }
}
