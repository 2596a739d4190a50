/*
 * Builds two Compose widgets for the number keyboard: a row of nine punctuation keys, each passed
 * to PinyinState.onNumberKey, and a capsule pinned top-right in its parent Box that shows
 * state.numUpperHint and commits it through commitNumUpperHint when tapped. Both disable the
 * default indication, tint the background with ink at 12% alpha while pressed, and fire a haptic
 * tap before the state call.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatro.app.core.Haptics
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.ui.theme.AppleAmountCloud
import com.sellatro.app.ui.theme.HarmonyKeyText

/**
 * Apple 数字模式常驻标点行。
 */
@Composable
fun AppleQuickPunctuationBar(state: PinyinState, theme: com.sellatro.app.ime.KbTheme) {
    val ctx = LocalContext.current
    // Order here is left-to-right key order; every key gets weight 1f, so the row splits evenly
    // into nine.
    val punctuation = listOf("?", "@", "/", "!", "。", ".", "%", "(", ")")
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).testTag("apple-quick-punctuation"),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        punctuation.forEach { symbol ->
            val interaction = remember { MutableInteractionSource() }
            val pressed by interaction.collectIsPressedAsState()
            // With indication = null there is no ripple, so the pressed background is the only
            // visual feedback.
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight()
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (pressed) theme.ink.copy(0.12f) else Color.Transparent)
                    .clickable(interactionSource = interaction, indication = null) {
                        // Haptic fires before the state update, so feedback does not wait on any
                        // work in onNumberKey.
                        Haptics.keyTap(ctx)
                        state.onNumberKey(symbol)
                    },
                contentAlignment = Alignment.Center,
            ) {
                HarmonyKeyText(
                    symbol,
                    color = theme.ink,
                    fontSize = 19.sp,
                )
            }
        }
    }
}

/**
 * 右上角的数字提示胶囊，点击后提交 numUpperHint。
 */
@Composable
fun BoxScope.AppleNumberHintCapsule(state: PinyinState, theme: com.sellatro.app.ime.KbTheme) {
    val ctx = LocalContext.current
    // One source feeds both clickable and the pressed flag, so the tint follows this capsule's own
    // touch.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The 12dp x offset pushes the capsule past the parent's right edge; clip comes before
    // background so the tint stays inside the rounded shape.
    Row(
        modifier = Modifier.align(Alignment.TopEnd).offset(x = 12.dp)
            .height(24.dp)
            .testTag("apple-number-hint")
            .clip(RoundedCornerShape(8.dp))
            .background(if (pressed) theme.ink.copy(0.12f) else theme.card)
            .border(0.5.dp, theme.sub.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
            .clickable(interactionSource = interaction, indication = null) {
                Haptics.keyTap(ctx)
                state.commitNumUpperHint()
            }
            .padding(start = 8.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The cloud icon stays at its own size.
        AppleAmountCloud(theme.ink, modifier = Modifier.testTag("apple-number-hint-cloud"))
        // With fill = false the text takes only what it needs up to the space left, and maxLines =
        // 1 keeps a long hint on one line.
        HarmonyKeyText(
            state.numUpperHint,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = 1,
            color = theme.ink,
            fontSize = 16.sp,
        )
    }
}
