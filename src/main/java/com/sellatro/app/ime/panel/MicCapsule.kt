/*
 * Draws the voice panel's mic capsule and its delete and edit keys, and defines the size constants
 * the panel layout shares. The capsule has three looks: a sweeping orb with polishing dots while
 * thinking, a wave while recording, and a label otherwise. All capsule touch handling goes to
 * micCapsuleGesture through State-wrapped callbacks, so the long-lived pointerInput coroutine
 * always calls the latest lambdas. DeleteSwipeKey does the same with DeleteSwipeKeyGesture, and
 * editPointerInput reports how long the edit key was held down.
 */
package com.sellatro.app.ime.panel

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.ui.theme.HarmonyKeyText
import com.sellatro.app.voice.VState

/** 品牌红：提示与警示文字。 */
val BRAND_RED = Color(0xFFC7000B)

/**
 * Fixed capsule height; it is also used to place the finish hint below the capsule.
 */
internal val VOICE_MIC_H = 64.dp
internal val EDIT_KEY_W = 56.dp
internal val EDIT_KEY_H = 40.dp
internal val EDIT_ICON_D = 22.dp
internal val DEL_DROP = 0.dp

/** 话筒胶囊宽：面板宽减去两侧改字键与删除键的位置，限定在 120–280dp。 */
internal fun voiceMicWidth(maxWidth: Dp): Dp = (maxWidth - 160.dp).coerceIn(120.dp, 280.dp)

/** 「再次点击」提示位于胶囊下方，随胶囊上抬同步上移。 */
internal fun finishHintOffset(micLift: Float): Dp = (VOICE_MIC_H.value / 2f + 20f - micLift).dp

/**
 * 话筒胶囊：空闲时点按开始（或按住说话），录音中显示声浪，识别优化中显示扫动球与润色点；
 * 手势见 [micCapsuleGesture]。
 */
@Composable
internal fun MicCapsule(
    theme: KbTheme,
    state: VState,
    bars: FloatArray,
    waveBreathing: Boolean,
    thinking: Boolean,
    micReady: Boolean,
    thinkProgress: Float,
    onTap: () -> Unit,
    onBusyTap: () -> Unit,
    onPickerChange: (Boolean, Boolean) -> Unit,
    onTranslate: () -> Unit,
    tapFeedback: () -> Unit,
    holdToTalk: Boolean,
    onHoldStart: () -> Unit,
    canStartHold: () -> Boolean,
    onHoldSel: (String?) -> Unit,
    onHoldRelease: (String?, Long) -> Unit,
    micWidth: Dp,
    height: Dp,
    level: () -> Float,
) {
    // Any state other than IDLE counts as busy, for both the tap split and the semantics click.
    val busy = state != VState.IDLE
    // 每次状态变化推进一次修订号，手势据此丢弃跨状态的旧点按。
    val revision = remember { mutableLongStateOf(0L) }
    // Runs once for each distinct state value, so the revision goes up by one per state change and
    // a gesture that began under an earlier revision can be recognised.
    LaunchedEffect(state) { revision.longValue++ }
    // Each of these holders is updated on recomposition, while the pointerInput loop that reads
    // them keeps running, so the gesture sees the current busy flag and callbacks.
    val busyNow = rememberUpdatedState(busy)
    val pressed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val feedback = rememberUpdatedState(tapFeedback)
    val busyTap = rememberUpdatedState(onBusyTap)
    val canHold = rememberUpdatedState(canStartHold)
    val holdStart = rememberUpdatedState(onHoldStart)
    // These adapt the caller's nullable-String callbacks to the non-null String types the gesture
    // takes.
    val holdSel = rememberUpdatedState<(String) -> Unit> { onHoldSel(it) }
    val holdRelease = rememberUpdatedState<(String, Long) -> Unit> { s, ms -> onHoldRelease(s, ms) }
    val picker = rememberUpdatedState(onPickerChange)
    val translate = rememberUpdatedState(onTranslate)
    val tap = rememberUpdatedState(onTap)
    Box(
        Modifier.size(micWidth, height).testTag("mic-capsule")
            .semantics { onClick { if (busyNow.value) busyTap.value() else tap.value(); true } }
            .pointerInput(holdToTalk) {
                val density = this
                awaitEachGesture {
                    micCapsuleGesture(revision, busyNow, holdToTalk, density, scope, pressed, feedback, busyTap,
                        canHold, holdStart, holdSel, holdRelease, picker, translate, tap)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        when {
            thinking -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The unit scales the orb to the capsule height: at a 64dp height, unit =
                // VOICE_ORB_UNIT × 64 / 190.9, about 0.335 × VOICE_ORB_UNIT.
                VoiceOrb(theme, level, micReady, sweep = true, progress = { thinkProgress }, startW = micWidth,
                    startH = height, unit = VOICE_ORB_UNIT * height.value / (ORB_CH_DP), labelSize = 13.sp)
                PolishDots(theme, "识别优化中")
            }
            state == VState.RECORDING -> Box(
                Modifier.size(micWidth, height).clip(RoundedCornerShape(50)).background(theme.card),
                contentAlignment = Alignment.Center,
            ) { ListeningWave(bars, waveBreathing) }
            else -> Box(
                Modifier.size(micWidth, height).clip(RoundedCornerShape(50))
                    .background(if (pressed.value) theme.accent else theme.card),
                contentAlignment = Alignment.Center,
            ) {
                // The label follows the hold-to-talk setting; pressed swaps both the fill and the
                // text to the accent pair.
                HarmonyKeyText(if (holdToTalk) "按住说话" else "点击说话",
                    color = if (pressed.value) theme.accentInk else theme.cardInk, fontSize = 16.sp)
            }
        }
    }
}

// 扫动球在 VOICE_ORB_UNIT 下的高（dp），用于把球缩进胶囊高度。
private const val ORB_CH_DP = 190.9f

/** 删除键（语音面板）：点按退格，按住连删，上滑清空、下滑恢复，见 [DeleteSwipeKeyGesture]。 */
@Composable
internal fun DeleteSwipeKey(
    theme: KbTheme,
    onDelete: () -> Unit,
    onClearSwipe: () -> Unit,
    onRestoreCleared: () -> Unit,
    tapFeedback: () -> Unit,
) {
    val pressed = remember { mutableStateOf(false) }
    // Holds "", "clear" or "undo" as set by the gesture; the label switches to match, so the user
    // sees what lifting the finger will do.
    val arm = remember { mutableStateOf("") }
    val clear = rememberUpdatedState(onClearSwipe)
    val restore = rememberUpdatedState(onRestoreCleared)
    val tap = rememberUpdatedState(onDelete)
    Box(
        Modifier.size(EDIT_KEY_W, EDIT_KEY_H).clip(RoundedCornerShape(50))
            .background(if (pressed.value) theme.accent else theme.fanBtn)
            .testTag("voice-del").semantics { onClick { tap.value(); true } }
            .pointerInput(Unit) { awaitEachGesture(DeleteSwipeKeyGesture(tapFeedback, pressed, arm, clear, restore, tap)) },
        contentAlignment = Alignment.Center,
    ) {
        HarmonyKeyText(when (arm.value) { "clear" -> "清空"; "undo" -> "恢复"; else -> "⌫" },
            color = if (pressed.value) theme.accentInk else theme.cardInk, fontSize = 16.sp)
    }
}

/** 改字键：按下开始口述改写指令，松手交出按住时长。 */
internal suspend fun editPointerInput(
    scope: PointerInputScope,
    tapFeedback: () -> Unit,
    editHolding: MutableState<Boolean>,
    startEdit: State<() -> Unit>,
    releaseEdit: State<(Long) -> Unit>,
) = scope.awaitEachGesture {
    // The edit starts on touch-down, before any movement or up event, so recording begins as soon
    // as the key is pressed.
    awaitFirstDown()
    // uptimeMillis is monotonic, so the held duration is not affected by wall-clock changes.
    val at = SystemClock.uptimeMillis()
    tapFeedback()
    editHolding.value = true
    startEdit.value()
    try {
        waitForUpOrCancellation()
    } finally {
        editHolding.value = false
        releaseEdit.value(SystemClock.uptimeMillis() - at)
    }
}
