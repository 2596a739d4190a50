/*
 * Builds the Compose key for the Harmony panel: a rounded surface with main content, a small
 * corner hint, and a pointer handler that turns each press into either a tap or an upward-swipe
 * hint input. Taps are never called directly on release. Each press registers a callback with
 * KeyRollover, and that press is committed either by this key's own flush on release or by the
 * flush at the start of the next press. Crossing the swipe threshold drops that pending entry and
 * calls onHint on release instead. expandTouch widens the hit area while absolutePadding shrinks
 * the drawn surface back. HarmonyT9DigitKey wraps the key for nine-grid digits, scaling its letter
 * label with t9LabelFont.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import androidx.compose.ui.unit.sp
import com.sellatro.app.core.Haptics
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.ui.theme.HarmonyKeyText
import kotlin.math.max

private const val T9_WIDEST_LABEL = "WXYZ"   // 最宽的 T9 标签，固定用它测宽来换算标签字号

/**
 * 共享输入键：**圆角 surface + 主内容 + 小副注**。九宫格按键经 [HarmonyT9DigitKey] 复用它。宽度由调用方
 * modifier 给。
 *
 *  [supRight] 为真时副注靠右上，否则顶部水平居中。
 *
 * 默认 [KeyTouchPad.NONE]：按键无隐形扩大,外观 = 绘制框 = 命中框。否则由 [expandTouch] 扩大命中区，
 * 再用 absolutePadding 把绘制框收回原尺寸。
 */
@Composable
fun HarmonyInputKey(
    theme: KbTheme, modifier: Modifier, label: String, hint: String, keyH: Int, nine: Boolean,
    supRight: Boolean = true,
    composing: () -> Boolean, onTap: () -> Unit, onHint: () -> Unit,
    onPressed: (Boolean) -> Unit = {},
    gestureIdentity: Any? = null,
    hintPoints: Float? = null,
    hintTop: Float? = null,
    touch: KeyTouchPad = KeyTouchPad.NONE,
    content: @Composable BoxScope.() -> Unit,
) {
    // pressed drives the pressed look through harmonySurface. Both it and swiped are reset in the
    // two finally blocks, so neither stays set after a cancelled or restarted gesture.
    val pressed = remember { mutableStateOf(false) }
    // 本键当前这次触点是否已越过副输入阈值
    val swiped = remember { mutableStateOf(false) }
    val d = LocalDensity.current
    val ctx = LocalContext.current
    // The pointerInput block restarts only when gestureKey changes, so the callbacks are read
    // through rememberUpdatedState; the long-running gesture then calls the latest lambdas from
    // recomposition.
    val tap = rememberUpdatedState(onTap)
    val flick = rememberUpdatedState(onHint)
    val isComposing = rememberUpdatedState(composing)
    val reportPressed = rememberUpdatedState(onPressed)
    // 未注入 surface 时按主题深浅解析
    val surface = LocalHarmonySurface.current ?: HarmonyKeyboardSurface.resolve(theme.dark, nine)
    // These are the restart keys for pointerInput. Lowercasing the label lets a case-only change
    // such as A to a keep the running gesture, while a new hint or gestureIdentity restarts it.
    val gestureKey = arrayOf<Any?>(label.lowercase(), hint, gestureIdentity)
    Box(
        modifier
            .fillMaxHeight()
            .expandTouch(touch)
            .pointerInput(*gestureKey) {
                try {
                    awaitEachGesture {
                        // myEpoch is the KeyRollover epoch captured when this press registered.
                        // handledByRollover turns true once the registered callback has run, after
                        // which release does nothing more.
                        var myEpoch = 0L
                        var handledByRollover = false
                        // With requireUnconsumed = false, the key starts a press even if another
                        // handler already consumed the down.
                        val first = awaitFirstDown(requireUnconsumed = false)
                        var trackedId = first.id
                        var startPosition = first.position
                        fun beginPress() {
                            // 先落下之前挂起的按键，再以新的 epoch 登记本次按键
                            KeyRollover.flush()
                            myEpoch = KeyRollover.epoch
                            handledByRollover = false
                            pressed.value = true
                            swiped.value = false
                            // Each new press clears the shared SwipeGate flag. If the flag is set
                            // again during the press, it suppresses both the rollover tap and the
                            // release action.
                            SwipeGate.active = false
                            Haptics.keyTap(ctx)
                            reportPressed.value(true)
                            // This callback is the only place tap is called. When KeyRollover runs
                            // it, the key leaves the pressed state and types, unless
                            // SwipeGate.active was set in the meantime.
                            KeyRollover.press(Any()) {
                                handledByRollover = true
                                pressed.value = false
                                reportPressed.value(false)
                                if (!SwipeGate.active) tap.value()
                            }
                        }
                        beginPress()
                        try {
                            var consumedByInput = false
                            while (true) {
                                val event = awaitPointerEvent()
                                // Bounds are checked against size, which is the pointerInput area
                                // and so includes any expandTouch padding. A second finger
                                // anywhere in that enlarged area restarts the press.
                                event.changes.firstOrNull { change ->
                                    change.id != trackedId &&
                                        change.changedToDownIgnoreConsumed() &&
                                        change.position.x >= 0f && change.position.x < size.width &&
                                        change.position.y >= 0f && change.position.y < size.height
                                }?.let { rolledToNeighbor ->
                                    // 本键内又按下新触点：以新触点重新开始一次按键
                                    beginPress()
                                    trackedId = rolledToNeighbor.id
                                    startPosition = rolledToNeighbor.position
                                }
                                // If the tracked pointer is missing from the event, the loop ends
                                // as if released, and the release logic still runs with
                                // consumedByInput false.
                                val tracked = event.changes.firstOrNull { it.id == trackedId } ?: break
                                // 相对按下点的位移(dp)
                                val δX = (tracked.position.x - startPosition.x) / d.density
                                val δY = (tracked.position.y - startPosition.y) / d.density
                                // On lift, whether a downstream handler consumed the up decides
                                // whether release acts at all.
                                if (!tracked.pressed) {
                                    consumedByInput = tracked.isConsumed
                                    break
                                }
                                // The swipe check fires at most once per press. It is skipped for
                                // keys without a hint and after the rollover callback has fired.
                                // clearOwned drops this press's pending tap, so only the hint
                                // input remains.
                                if (!handledByRollover && !swiped.value && hint.isNotEmpty() &&
                                    HarmonyKeyboardPolicy.swipe(δX, δY, isComposing.value()))
                                {
                                    swiped.value = true
                                    KeyRollover.clearOwned(myEpoch)
                                    Haptics.keyTap(ctx)
                                }
                            }
                            // 松手已被下游消费时不触发任何动作
                            if (!consumedByInput && !handledByRollover && !SwipeGate.active) {
                                // A swipe calls onHint. Otherwise the pending entry is flushed
                                // only while KeyRollover.epoch still equals the value captured at
                                // press time, so a superseded press does not flush.
                                if (swiped.value) {
                                    KeyRollover.clearOwned(myEpoch)
                                    flick.value()
                                } else {
                                    // 只有仍是本次按键挂起时才落字
                                    if (KeyRollover.epoch == myEpoch) KeyRollover.flush()
                                }
                            }
                        } finally {
                            // 手势无论如何结束，只清本次按键自己挂起的延迟
                            KeyRollover.clearOwned(myEpoch)
                            // Because this runs after every gesture, including cancellation, the
                            // caller always ends the gesture seeing reportPressed(false), even
                            // after several beginPress calls.
                            pressed.value = false
                            swiped.value = false
                            reportPressed.value(false)
                        }
                    }
                } finally {
                    // pointerInput 结束或重启时复位按下态
                    pressed.value = false
                    swiped.value = false
                    reportPressed.value(false)
                }
            }
            .absolutePadding(left = touch.left, top = touch.top, right = touch.right, bottom = touch.bottom)
            .harmonySurface(surface, theme.card, pressed.value),
        contentAlignment = Alignment.Center,
    ) {
        // Caller content is centred, and the hint is drawn over it at the top.
        content()
        // 副注：字号、行高与顶距随 keyH 缩放；全键盘的非数字副注左移 2dp
        if (hint.isNotEmpty()) {
            // Example without hintTop: in nine mode with keyH 54, the top padding is 54 * 6 / 54 =
            // 6dp; on the full keyboard a digit hint gets 5.33dp and a letter hint 4.33dp. The end
            // inset is 5.67dp for nine keys, 9dp otherwise, and 0 when the hint is centred.
            val point = hintPoints ?: if (nine) HarmonyKeyboardPolicy.t9Sup(keyH)
                                      else PictureKeyboardMetrics.fullSup(keyH)
            // Only all-digit hints get the larger full-keyboard top padding. The -2dp shift
            // applies when any character is not a digit and hintPoints is absent.
            val numberSup = hint.all { it.isDigit() }
            val supLineHeightSp = supLineHeight(keyH).sp
            val supColor = theme.sub
            HarmonyKeyText(
                hint, fontSize = point.sp, lineHeight = supLineHeightSp, color = supColor,
                modifier = Modifier.align(if (supRight) Alignment.TopEnd else Alignment.TopCenter)
                    .padding(
                        top = (hintTop ?: if (nine) keyH * 6f / 54f
                                          else (if (numberSup) 5.333333f else 4.333333f) * keyH / 54f).dp,
                        end = if (!supRight) 0.dp else if (nine) 5.666667f.dp else 9.dp,
                    )
                    .offset(x = if (!nine && hintPoints == null && hint.any { !it.isDigit() }) (-2f).dp else 0.dp)
                    .testTag(if (nine) "apple-t9-hint-$hint" else "harmony-key-hint-${label.lowercase()}"),
            )
        }
        // 九宫格键越过副输入阈值时，在键上方弹出副注预览
        if (swiped.value && nine) {
            // This preview shows only while a nine key is past the swipe threshold. It is a
            // 52x60dp card centred 64dp above the key's centre, with the hint drawn large and an
            // arrow below it.
            Column(
                Modifier
                    .align(Alignment.Center)
                    .offset(y = (-64).dp)
                    .size(52.dp, 60.dp)
                    .background(theme.card, RoundedCornerShape(10.dp))
                    .testTag("harmony-up-popup"),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
            ) {
                HarmonyKeyText(
                    hint,
                    modifier = Modifier.testTag("harmony-up-digit"),
                    fontSize = 30.sp, fontWeight = FontWeight.Normal, color = theme.cardInk,
                )
                HarmonyKeyText("↑", fontSize = 13.sp, color = theme.cardInk.copy(0.6f), modifier = Modifier.testTag("harmony-up-arrow"))
            }
        }
    }
}

/** 向外扩大命中区：按扩大后的约束测量，再以负偏移放置，报告的尺寸仍为原尺寸。 */
fun Modifier.expandTouch(pad: KeyTouchPad): Modifier {
    // NONE returns the modifier unchanged, so default keys add no extra layout step.
    if (pad == KeyTouchPad.NONE) return this
    return layout { measurable, constraints ->
        val l = pad.left.roundToPx(); val t = pad.top.roundToPx()
        val r = pad.right.roundToPx(); val b = pad.bottom.roundToPx()
        // Positive offsets enlarge the child's constraints, so the hit layer is measured l+r wider
        // and t+b taller. Example at density 2 with 4dp left and right on a 100px key: l = r = 8,
        // the child measures 116px, the parent still sees 100px, and placing the child at -8 makes
        // it span -8 to 108.
        val inner = measurable.measure(
            constraints.offset(horizontal = l + r, vertical = t + b)
        )
        layout(inner.width - l - r, inner.height - t - b) {
            inner.place(-l, -t)
        }
    }
}

/**
 * 九宫格数字键：主字为字母标签，副注为数字；轻点输入 T9 码，上滑输入数字本身。
 */
@Composable
fun HarmonyT9DigitKey(
    state: PinyinState, theme: KbTheme,
    digit: String, label: String, keyH: Int,
    modifier: Modifier = Modifier,
    touch: KeyTouchPad = KeyTouchPad.NONE,
) {
    // A tap appends the digit as a T9 code, and an upward swipe sends the digit itself through
    // onNumberKey. state.typing feeds the composing flag into the swipe threshold.
    HarmonyInputKey(
        theme = theme, modifier = modifier.testTag("apple-t9-digit-$digit"),
        label = label, hint = digit, keyH = keyH, nine = true,
        composing = { state.typing }, onTap = { state.appendT9(digit) }, onHint = { state.onNumberKey(digit) },
        touch = touch,
    ) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val base = HarmonyKeyboardPolicy.t9Font(keyH)
            val measurer = rememberTextMeasurer()
            val density = LocalDensity.current
            val layoutDensity = Density(density.density, 1f)   // 字号缩放固定为 1，测出的宽度换算为 dp
            // This is the widest label's width in dp at the base size. It is keyed on base and
            // layoutDensity, so it is remeasured only when those change.
            val textW = remember(base, layoutDensity) {
                measurer.measure(T9_WIDEST_LABEL, style = TextStyle(fontSize = base.sp), density = layoutDensity).size.width / layoutDensity.density
            }
            // 可用宽 = 键宽减去两侧为副注预留的宽度
            val supR = HarmonyKeyboardPolicy.t9Sup(keyH)
            // Each side reserves roughly the hint width (hint size times 0.62), plus the same
            // 5.67dp end inset the nine-mode hint uses, plus 2dp. Example: maxWidth 100 with t9Sup
            // 10 gives 100 - 2 * 13.87 = 72.27dp, so a textW of 80 at base 20 scales to about
            // 18.07. An available width of 30 would give 7.5, which is raised to the floor of 9.
            val font = t9LabelFont(base, textW, maxWidth.value - 2f * (supR * 0.62f + 5.666667f + 2f))
            HarmonyKeyText(label, color = theme.cardInk, fontSize = font.sp, fontWeight = FontWeight.Normal, softWrap = false, maxLines = 1,
                modifier = Modifier.offset(y = (1f / 3f).dp).testTag("harmony-t9-label-$digit"))
        }
    }
}

/**
 * 九宫格标签字号：标签在 [base] 字号下的宽度超出可用宽时按比例缩小(不低于 9)，否则保持 [base]。
 */
fun t9LabelFont(base: Float, textWidthAtBase: Float, availWidth: Float): Float =
    if (textWidthAtBase <= 0f || availWidth <= 0f || textWidthAtBase <= availWidth) base
    else max(9f, base * availWidth / textWidthAtBase)

// 副注行高：按 keyH 等比(54 → 24)，键高低于 54 时每少 1 再减 0.5，最低 12。
fun supLineHeight(keyH: Int): Float {
    // Examples: keyH 54 gives 24; keyH 48 gives 21.33 - 3 = 18.33; keyH 30 gives 13.33 - 12 =
    // 1.33, which is raised to 12. Above 54 no reduction applies, so keyH 60 gives 26.67.
    return max(12f, keyH * 24f / 54f - max(0, 54 - keyH) * 0.5f)
}
