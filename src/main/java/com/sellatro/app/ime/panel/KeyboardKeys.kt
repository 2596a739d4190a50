/*
 * Builds the keyboard's key composables on top of pointer-input gesture loops. FuncKey is the
 * shared tap and hold-repeat key, and EnterKey, SymbolKey and CharKey wrap it. LetterKey and
 * DeleteKey run their own gesture loops and report outward through state objects they are given.
 * LetterKey writes its magnified bubble or case panel into a caller-owned MutableState, and
 * KeyBubbleView draws it. DeleteKey pushes its arm value and on-screen coordinates into DelSwipe,
 * and DelArmPill shows them. FuncKey and LetterKey dim their background to 60% alpha while pressed
 * and tick haptics on each touch down.
 */
package com.sellatro.app.ime.panel

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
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
import com.sellatro.app.store.KeyBubblePref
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
    // The callbacks are read through rememberUpdatedState because pointerInput(Unit) never
    // restarts. Without this, the gesture loop would keep calling the lambdas captured in the
    // first composition.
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
                    // Whether a long action exists is checked once, at touch down. With no handler
                    // the key only waits for release, and a handler added in mid-press takes
                    // effect on the next touch.
                    var done = long == null
                    if (done) up = waitForUpOrCancellation()
                    while (!done) {
                        // 超时未抬起即触发一次长按；包一层列表以区分“超时”与“手势取消”。
                        val r = withTimeoutOrNull(longInitialDelayMs(ticks)) { listOf(waitForUpOrCancellation()) }
                        // r[0] is null when the gesture was cancelled, so up stays null and no tap
                        // fires below.
                        if (r != null) { up = r[0]; done = true }
                        else {
                            // Each expired wait fires the long action and counts it. With the
                            // defaults, a repeatable key held for 500 ms fires at 350, 410 and 470
                            // ms, so ticks ends at 3.
                            long?.invoke(); ticks++
                            if (!isRepeatable) { up = waitForUpOrCancellation(); done = true }
                        }
                    }
                    pressed = false
                    // A tap fires only on a real release with no long action fired. A hold that
                    // reached the first delay suppresses the tap, and a cancelled gesture fires
                    // nothing.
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
    // Tap, hold and voice handover are decided in HarmonySpaceGesture. The semantics click only
    // runs the tap, so an accessibility click never starts a hold.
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
    // There is no long action, so this key only ever taps. It uses the accent background and
    // accent ink.
    FuncKey(theme, modifier.testTag("key-enter"), onTap = onEnter, enabledBg = theme.keyAccent,
        content = { BarLabel("⏎", theme.accentInk) })
}

/** 符号键：点按插入 [s]。 */
@Composable
fun SymbolKey(theme: KbTheme, s: String, modifier: Modifier, onSymbol: (String) -> Unit) {
    // The test tag embeds the symbol, so each symbol key gets a distinct tag.
    FuncKey(theme, modifier.testTag("key-sym-$s"), onTap = { onSymbol(s) }, enabledBg = theme.card,
        content = { HarmonyKeyText(s, color = theme.cardInk, fontSize = 18.sp) })
}

/** 普通字符键（字母、数字、标点）：点按 [onTap]，可点击语义供无障碍使用。 */
@Composable
internal fun CharKey(theme: KbTheme, label: String, modifier: Modifier, tag: String, onTap: () -> Unit) {
    FuncKey(theme, modifier.testTag(tag), onTap = onTap, enabledBg = theme.card,
        content = { HarmonyKeyText(label, color = theme.cardInk, fontSize = 20.sp, fontWeight = FontWeight.Normal) })
}

/**
 * 字母键：按下时（开了 [KeyBubblePref]）在 [bubble] 放上本键的放大气泡；有大小写可选（[LetterCasePolicy]，英文）时
 * 按住先打出本键字母并换成大小写面板，横滑选择，松手经 [onCase]（带打字后的 [token]）换成选中的写法。
 */
@Composable
internal fun LetterKey(
    theme: KbTheme, ch: Char, label: String, english: Boolean, modifier: Modifier, panelShift: Float,
    bubble: MutableState<KeyBubble?>, body: State<LayoutCoordinates?>, token: () -> Int,
    onTap: () -> Unit, onCase: (String, String, Int) -> Unit,
) {
    val ctx = LocalContext.current
    val tap by rememberUpdatedState(onTap)
    // The latest callback, label and language are read through State for the same reason as in
    // FuncKey: the pointerInput(Unit) loop outlives recompositions.
    val case by rememberUpdatedState(onCase)
    val text by rememberUpdatedState(label)
    val en by rememberUpdatedState(english)
    val pressed = remember { mutableStateOf(false) }
    // This key's layout coordinates are refreshed on every layout and used at touch down to place
    // the bubble.
    val at = remember { mutableStateOf<LayoutCoordinates?>(null) }
    Box(
        modifier.fillMaxHeight().padding(3.dp).clip(RoundedCornerShape(6.dp))
            .background(if (pressed.value) theme.card.copy(alpha = 0.6f) else theme.card)
            .onGloballyPositioned { at.value = it }
            .testTag("key-$ch").semantics { onClick { tap(); true } }
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    val start = SystemClock.uptimeMillis()
                    pressed.value = true
                    Haptics.keyTap(ctx)
                    val k = at.value
                    val b = body.value
                    // The bubble anchor is this key's top-left in body's coordinates. If either
                    // layout is missing or detached, it falls back to Offset.Zero. The size is the
                    // key's own pixel size.
                    val plain = KeyBubble(if (k != null && b != null && k.isAttached && b.isAttached) b.localPositionOf(k, Offset.Zero) else Offset.Zero,
                        size.width.toFloat(), size.height.toFloat(), text)
                    // The plain bubble appears only with the preference on. The case panel set on
                    // timeout is shown regardless of it.
                    if (KeyBubblePref.enabled(ctx)) bubble.value = plain
                    // A null options list means no case panel. hold is then false, so the loop
                    // waits on events with no timeout and the key acts as a plain tap.
                    val options = LetterCasePolicy.options(ch, en)
                    var hold = options != null
                    var panel = false
                    // The letter typed by the hold, and the revision it left for onCase.
                    var typed = ""
                    var typedAt = 0
                    var sel = 0
                    var up = false
                    try {
                        while (true) {
                            // Both deadlines count from the touch-down time, not from the last
                            // event. With HOLD_MS at, say, 300 and an event at 250 ms, the next
                            // wait is 50 ms. The floor of 1 ms makes an overdue deadline time out
                            // at once.
                            val wait = (if (panel) LetterCasePolicy.TIMEOUT_MS else LetterCasePolicy.HOLD_MS) + start - SystemClock.uptimeMillis()
                            val ev = if (hold) withTimeoutOrNull(wait.coerceAtLeast(1L)) { awaitPointerEvent() } else awaitPointerEvent()
                            if (ev == null) {
                                // Held past HOLD_MS: the letter is typed and the case panel opens; past TIMEOUT_MS it
                                // closes and the letter stays.
                                if (panel) { panel = false; hold = false; bubble.value = null; continue }
                                typed = text
                                tap()
                                // The token is read right after tap(), so it reflects the state
                                // the typed letter left.
                                typedAt = token()
                                panel = true
                                bubble.value = plain.copy(options = options.orEmpty(), panelShift = panelShift)
                                continue
                            }
                            // If this pointer is missing from the event, the loop ends with up
                            // false, so nothing is typed or replaced.
                            val c = ev.changes.firstOrNull { it.id == down.id } ?: break
                            // A swipe over the keys took the finger.
                            if (c.isConsumed) break
                            if (!c.pressed) { up = true; break }
                            // The displacement from the down point is converted to dp, so slop and
                            // cell selection do not depend on screen density.
                            val d = (c.position - down.position) / density
                            // While the panel is open, only horizontal travel picks a cell. Before
                            // the panel opens, moving past HOLD_SLOP drops the hold, so release
                            // gives a plain tap.
                            if (panel) { sel = LetterCasePolicy.selected(d.x); bubble.value = bubble.value?.copy(selected = sel) }
                            else if (typed.isEmpty() && d.getDistance() > LetterCasePolicy.HOLD_SLOP) hold = false
                        }
                    } finally {
                        // This also runs when the gesture coroutine is cancelled, so a key never
                        // stays dimmed or leaves its bubble on screen.
                        pressed.value = false
                        bubble.value = null
                    }
                    // sel starts at 0, so releasing in the panel without moving picks the first
                    // option.
                    val pick = options?.get(sel)
                    // A release with no letter typed taps once. A release with the panel open and
                    // a pick different from the typed letter calls onCase. After the panel timed
                    // out, or after a swipe took the finger, nothing more happens.
                    if (up && typed.isEmpty()) tap()
                    else if (up && panel && pick != null && pick != typed) case(typed, pick, typedAt)
                }
            },
        contentAlignment = Alignment.Center,
    ) { HarmonyKeyText(label, color = theme.cardInk, fontSize = 20.sp, fontWeight = FontWeight.Normal) }
}

/** 按键气泡：键上方一格放大的本键字母；有 [KeyBubble.options] 时是大小写面板，选中格高亮。尺寸取 [LetterCasePolicy]。 */
@Composable
internal fun KeyBubbleView(theme: KbTheme, b: KeyBubble) {
    // With no options, the bubble is a square PANEL_HEIGHT wide. With options it is PANEL_WIDTH
    // wide.
    val w = if (b.options.isEmpty()) LetterCasePolicy.PANEL_HEIGHT else LetterCasePolicy.PANEL_WIDTH
    Row(
        Modifier
            .offset {
                // The bubble is centred over the key and lifted by its own height, so its bottom
                // meets the key's top. For example, a 100 px key with a 160 px panel gives x =
                // anchor.x − 30 px, plus panelShift converted from dp.
                IntOffset((b.anchor.x + (b.keyW - w.dp.toPx()) / 2 + b.panelShift.dp.toPx()).roundToInt(),
                    (b.anchor.y - LetterCasePolicy.PANEL_HEIGHT.dp.toPx()).roundToInt())
            }
            .size(w.dp, LetterCasePolicy.PANEL_HEIGHT.dp)
            .background(theme.card, RoundedCornerShape(LetterCasePolicy.PANEL_RADIUS.dp))
            .padding(LetterCasePolicy.PANEL_PADDING.dp)
            .testTag("key-bubble"),
        horizontalArrangement = Arrangement.spacedBy(LetterCasePolicy.CELL_GAP.dp),
    ) {
        // Without options, the single cell shows the key label and is never highlighted.
        // Otherwise, the cell at selected uses the accent colours.
        b.options.ifEmpty { listOf(b.label) }.forEachIndexed { i, s ->
            val on = b.options.isNotEmpty() && i == b.selected
            Box(Modifier.size(LetterCasePolicy.CELL_SIZE.dp).background(if (on) theme.keyAccent else theme.card,
                RoundedCornerShape(LetterCasePolicy.CELL_RADIUS.dp)), contentAlignment = Alignment.Center) {
                HarmonyKeyText(s, color = if (on) theme.accentInk else theme.cardInk, fontSize = LetterCasePolicy.CELL_FONT.sp)
            }
        }
    }
}

// 14 键功能键内容。
@Composable
internal fun symbolKeyContent(theme: KbTheme) = BarLabel(symbolsKeyLabel(theme), theme.cardInk)

@Composable
internal fun numbersKeyContent(theme: KbTheme) = BarLabel("123", theme.cardInk)

@Composable
internal fun BoxScope.commaKeyContent(theme: KbTheme, label: String) =
    HarmonyKeyText(label, color = theme.cardInk, fontSize = 18.sp, modifier = Modifier.align(Alignment.Center))

/**
 * While pinyin is being typed, the enter key shows a confirm label in accent ink; otherwise it
 * shows the return glyph in card ink.
 */
@Composable
internal fun enterKeyContent(state: PinyinState, theme: KbTheme) =
    BarLabel(if (state.typing) "确定" else "⏎", if (state.typing) theme.accentInk else theme.cardInk)

/**
 * 退格键：点按删一个，按住连删；左滑逐个删、右滑回来逐个恢复，上滑松手清空、清空后下滑恢复（[DeleteSwipeKeyGesture]），
 * 上下滑时经 [DelSwipe.onArm] 报告“清空/恢复”与本键位置。
 */
@Composable
internal fun DeleteKey(theme: KbTheme, modifier: Modifier, onBackspace: (Int) -> Unit, del: DelSwipe) {
    val ctx = LocalContext.current
    val pressed = remember { mutableStateOf(false) }
    // The arm value is written by DeleteSwipeKeyGesture and starts empty. The effect below reports
    // every change of it.
    val arm = remember { mutableStateOf("") }
    val at = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The commit and tap actions are wrapped in updated state, so the long-lived gesture always
    // calls the latest del and onBackspace.
    val clear = rememberUpdatedState { del.onCommit("clear") }
    val restore = rememberUpdatedState { del.onCommit("undo") }
    val tap = rememberUpdatedState { onBackspace(1) }
    // This reruns on every change of arm, including a change back to empty, and reports the value
    // with the key's coordinates. Before the first layout, at is null and nothing is reported.
    LaunchedEffect(arm.value) { at.value?.let { del.onArm(arm.value, it) } }
    Box(
        modifier.fillMaxHeight().padding(3.dp).clip(RoundedCornerShape(6.dp))
            .background(if (pressed.value) theme.funcKey.copy(alpha = 0.6f) else theme.funcKey)
            .onGloballyPositioned { at.value = it }
            .testTag("key-del").semantics { onClick { tap.value(); true } }
            .pointerInput(Unit) {
                // One DeleteSwipeKeyGesture, created when the pointerInput block starts, serves as
                // the block for every gesture. It gets the press and arm states to write, plus the
                // single-step remove and restore actions from del.
                awaitEachGesture(DeleteSwipeKeyGesture({ Haptics.keyTap(ctx) }, pressed, arm, clear, restore, tap, del.removeOne, del.restoreOne))
            },
        contentAlignment = Alignment.Center,
    ) { BarLabel(backspaceKeyLabel(theme), theme.cardInk) }
}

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
        // Any arm value other than clear shows the restore label.
        HarmonyKeyText(if (arm == "clear") "清空" else "恢复", color = Color.White, fontSize = 13.sp)
    }
}
