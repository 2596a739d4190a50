package com.sellatro.app.ime.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.core.Haptics
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.ui.theme.HarmonyKeyText
import kotlin.math.roundToInt

/** 删除键按住连删的间隔。 */
const val DEL_REPEAT_MS = 60L

/** 数字页第三行的英文符号。 */
val SYM_EN_ROW3 = listOf(".", ",", "?", "!", "'")

/** 键盘上不随皮肤变化的固定色。 */
object KbPalette {
    val Text = Color(0xFF1C1C1E)
}

/** 功能键文字。 */
@Composable
fun BarLabel(text: String, color: Color = Color.Unspecified) {
    HarmonyKeyText(text, color = color, fontSize = 14.sp, textAlign = TextAlign.Center, maxLines = 1)
}

fun symbolsKeyLabel(theme: KbTheme): String = "符"

fun backspaceKeyLabel(theme: KbTheme): String = "⌫"

/**
 * 功能键：点按 [onTap]；给了 [onLongTap] 时按住先等 [longInitialDelayMs]（按已重复次数），再按
 * [longIntervalMs] 节奏重复（[isRepeatable] 为假时只触发一次）。
 */
@Composable
fun FuncKey(
    theme: KbTheme,
    modifier: Modifier,
    onTap: () -> Unit,
    content: @Composable BoxScope.() -> Unit = {},
    onLongTap: (() -> Unit)? = null,
    longIntervalMs: Long = DEL_REPEAT_MS,
    longInitialDelayMs: (Int) -> Long = { if (it == 0) 350L else longIntervalMs },
    isRepeatable: Boolean = false,
    enabledBg: Color = theme.funcKey,
) {
    val ctx = LocalContext.current
    val tap by rememberUpdatedState(onTap)
    val long by rememberUpdatedState(onLongTap)
    var pressed by remember { mutableStateOf(false) }
    Box(
        modifier
            .fillMaxHeight()
            .padding(3.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (pressed) enabledBg.copy(alpha = 0.6f) else enabledBg)
            .semantics { onClick { tap(); true } }
            .pointerInput(Unit) {
                awaitEachGesture {
                    awaitFirstDown()
                    pressed = true
                    Haptics.keyTap(ctx)
                    var ticks = 0
                    var up: androidx.compose.ui.input.pointer.PointerInputChange? = null
                    var done = long == null
                    if (done) up = waitForUpOrCancellation()
                    while (!done) {
                        // 超时未抬起即触发一次长按；包一层列表以区分“超时”与“手势取消”。
                        val r = withTimeoutOrNull(longInitialDelayMs(ticks)) { listOf(waitForUpOrCancellation()) }
                        if (r != null) { up = r[0]; done = true }
                        else {
                            long?.invoke(); ticks++
                            if (!isRepeatable) { up = waitForUpOrCancellation(); done = true }
                        }
                    }
                    pressed = false
                    if (up != null && ticks == 0) tap()
                }
            },
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/**
 * 空格键：点按 [onTap]；按住交给语音（[onSpaceHoldStart] 返回是否接管，滑动选区与松手回调）。
 */
@Composable
fun SpaceKey(
    theme: KbTheme,
    modifier: Modifier,
    onTap: () -> Unit,
    onMinorTap: () -> Unit = {},
    onVoiceSelection: (String) -> Unit = {},
    onVoiceRelease: (String, Long) -> Unit = { _, _ -> },
    label: String = "",
    busy: Boolean = false,
    badge: String? = null,
    onSpaceHoldStart: () -> Boolean = { false },
    onSpaceHoldInterrupted: () -> Unit = {},
) {
    val tap by rememberUpdatedState(onTap)
    HarmonySpaceGesture(
        theme = theme,
        modifier = modifier.fillMaxHeight().testTag("key-space").semantics { onClick { tap(); true } },
        identity = null,
        onSpace = onTap,
        onZero = onMinorTap,
        onHoldStart = onSpaceHoldStart,
        onHoldSel = onVoiceSelection,
        onHoldRelease = onVoiceRelease,
        onInterrupted = onSpaceHoldInterrupted,
    ) {
        HarmonyKeyText(label.ifEmpty { badge ?: "" }, color = theme.cardInk, fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))
    }
}

/** 回车键：执行宿主的回车动作。 */
@Composable
fun EnterKey(theme: KbTheme, modifier: Modifier, onEnter: () -> Unit) {
    FuncKey(theme, modifier.testTag("key-enter"), onTap = onEnter, enabledBg = theme.keyAccent,
        content = { BarLabel("⏎", theme.accentInk) })
}

/** 符号键：点按插入 [s]。 */
@Composable
fun SymbolKey(theme: KbTheme, s: String, modifier: Modifier, onSymbol: (String) -> Unit) {
    FuncKey(theme, modifier.testTag("key-sym-$s"), onTap = { onSymbol(s) }, enabledBg = theme.card,
        content = { HarmonyKeyText(s, color = theme.cardInk, fontSize = 18.sp) })
}

/** 普通字符键（字母、数字、标点）：点按 [onTap]，可点击语义供无障碍使用。 */
@Composable
internal fun CharKey(theme: KbTheme, label: String, modifier: Modifier, tag: String, onTap: () -> Unit) {
    FuncKey(theme, modifier.testTag(tag), onTap = onTap, enabledBg = theme.card,
        content = { HarmonyKeyText(label, color = theme.cardInk, fontSize = 20.sp, fontWeight = FontWeight.Normal) })
}

// 14 键功能键内容。
@Composable
internal fun symbolKeyContent(theme: KbTheme) = BarLabel(symbolsKeyLabel(theme), theme.cardInk)

@Composable
internal fun numbersKeyContent(theme: KbTheme) = BarLabel("123", theme.cardInk)

@Composable
internal fun BoxScope.commaKeyContent(theme: KbTheme, label: String) =
    HarmonyKeyText(label, color = theme.cardInk, fontSize = 18.sp, modifier = Modifier.align(Alignment.Center))

@Composable
internal fun enterKeyContent(state: PinyinState, theme: KbTheme) =
    BarLabel(if (state.typing) "确定" else "⏎", if (state.typing) theme.accentInk else theme.cardInk)

/** 删除键上滑/下滑时浮在键上的提示（清空/恢复）。 */
@Composable
fun DelArmPill(arm: String, pos: Offset, w: Int, h: Int) {
    val d = LocalDensity.current
    Box(
        Modifier
            .offset { IntOffset(pos.x.roundToInt(), (pos.y - h).roundToInt()) }
            .size(with(d) { w.toDp() * 1.6f }, with(d) { h.toDp() * 0.8f })
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF333333))
            .testTag("del-arm-$arm"),
        contentAlignment = Alignment.Center,
    ) {
        HarmonyKeyText(if (arm == "up") "清空" else "恢复", color = Color.White, fontSize = 13.sp)
    }
}
