/*
 * Renders the space key as a pointer-driven surface that tells a tap, a hold takeover, a zero
 * gesture and a rollover apart. Each gesture calls press() on the first down, then reads pointer
 * events until the tracked finger lifts or vanishes, and the finally block runs release(). Gesture
 * locals decide which callback fires. The Compose state pressed and lastReleasedAt is shared with
 * the surface styling and the accessibility click guard. Callbacks are read through
 * rememberUpdatedState, so a running gesture always calls the latest lambdas.
 */
package com.sellatro.app.ime.panel

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import com.sellatro.app.core.Haptics
import com.sellatro.app.ime.KbTheme

@Composable
fun HarmonySpaceGesture(
    theme: KbTheme,
    modifier: Modifier,
    identity: Any?,
    onSpace: () -> Unit,
    onZero: () -> Unit,
    onHoldStart: () -> Boolean,
    onHoldSel: (String) -> Unit,
    onHoldRelease: (String, Long) -> Unit,
    onInterrupted: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val density = LocalDensity.current.density
    val context = LocalContext.current
    // A main-looper handler kept across recompositions, so the hold timer runs on the UI thread
    // and stopTimer can remove the same Runnable it posted.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // These wrappers let the long-lived pointerInput coroutine call fresh callbacks without
    // restarting when the lambdas change; only identity restarts it.
    val currentSpace by rememberUpdatedState(onSpace)
    val currentZero by rememberUpdatedState(onZero)
    val currentHoldStart by rememberUpdatedState(onHoldStart)
    val currentSelection by rememberUpdatedState(onHoldSel)
    val currentRelease by rememberUpdatedState(onHoldRelease)
    val currentInterrupted by rememberUpdatedState(onInterrupted)
    var pressed by remember { mutableStateOf(false) }
    // Set on both press and release, so it marks the latest touch activity, not only the lift.
    var lastReleasedAt by remember { mutableStateOf(0L) }
    val harmonyTheme = LocalHarmonySurface.current
        ?: HarmonyKeyboardSurface.resolve(theme.dark, false)
    Box(
        modifier = modifier
            .fillMaxHeight()
            .testTag("harmony-space-key")
            .harmonySurface(harmonyTheme, theme.card, pressed, HarmonySurfaceRole.SPACE)
            .semantics {
                // Expose one button action only after the post-release guard window.
                contentDescription = "空格"
                onClick {
                    // Accessibility clicks are ignored while the key is held and within 1000 ms of
                    // the last touch. With the initial 0 the check passes once uptime is past one
                    // second.
                    if (!pressed && SystemClock.uptimeMillis() - lastReleasedAt >= 1_000) {
                        currentSpace()
                    }
                    true
                }
            }
            .pointerInput(identity) {
                awaitEachGesture {
                    // requireUnconsumed = false lets the key react even when another handler has
                    // already consumed the down event.
                    var down = awaitFirstDown(requireUnconsumed = false)
                    // A fresh token per gesture lets KeyRollover tell this press apart from
                    // earlier ones, and release() gives up exactly this one.
                    val ownerToken = Any()
                    var holdTimer: Runnable? = null
                    var rollover = false
                    var zeroCandidate = false
                    var takeoverDelivered = false
                    var repeatCancelled = false
                    var holdSelection = "none"
                    var takeoverAtMillis = 0L
                    // Cleared in release() so a hold Runnable that still runs after the gesture
                    // ends cannot start a takeover.
                    var localActive = true

                    fun stopTimer() { holdTimer?.let { handler.removeCallbacks(it) }; holdTimer = null }
                    fun press() {
                        // Resets every per-press flag, so press() can run again when a second
                        // finger takes over tracking.
                        KeyRollover.flush(); rollover = false; zeroCandidate = false
                        takeoverDelivered = false; repeatCancelled = false; holdSelection = "none"
                        pressed = true
                        lastReleasedAt = SystemClock.uptimeMillis()
                        Haptics.keyTap(context)
                        // If this callback runs before a takeover or zero gesture, space is
                        // committed at once and rollover is set, so the later lift does not insert
                        // a second space.
                        KeyRollover.press(ownerToken) {
                            if (!takeoverDelivered && !zeroCandidate && !rollover) {
                                stopTimer(); rollover = true; currentSpace()
                            }
                        }
                        // Fires 250 ms after the down. Takeover counts only if the finger is still
                        // down, no other path was chosen and onHoldStart returns true; its time
                        // feeds the release duration.
                        holdTimer = Runnable {
                            holdTimer = null
                            val takeoverUptime = SystemClock.uptimeMillis()
                            if (localActive && pressed && !rollover && !zeroCandidate) {
                                if (currentHoldStart()) {
                                    takeoverDelivered = true
                                    takeoverAtMillis = takeoverUptime
                                }
                            }
                        }.also { handler.postDelayed(it, 250) }
                    }
                    fun release() {
                        localActive = false; stopTimer(); KeyRollover.release(ownerToken); pressed = false
                        lastReleasedAt = SystemClock.uptimeMillis()
                        // A gesture that ends after takeover without a normal lift, such as a
                        // missing pointer or a cancelled coroutine, reports selection "none" and
                        // then the interruption.
                        if (takeoverDelivered && !repeatCancelled) {
                            repeatCancelled = true; currentSelection("none")
                            currentInterrupted()
                        }
                    }

                    press()
                    try {
                        while (true) {
                            val pointerEvent = awaitPointerEvent()
                            // Only a new down inside the key bounds counts, so touches landing
                            // outside the key do not restart it.
                            val newPointer = pointerEvent.changes.firstOrNull { change ->
                                change.id != down.id &&
                                    change.changedToDownIgnoreConsumed() &&
                                    change.position.x >= 0f && change.position.x < size.width &&
                                    change.position.y >= 0f && change.position.y < size.height
                            }
                            // A second finger restarts the press and becomes the tracked pointer,
                            // so the first finger's lift is no longer watched. Once takeover or a
                            // zero gesture has started, a second finger is ignored.
                            if (newPointer != null && !takeoverDelivered && !zeroCandidate) {
                                stopTimer(); KeyRollover.flush(); down = newPointer; press()
                            }
                            // If the tracked pointer is missing from the event, the gesture ends
                            // with no commit, and finally still calls release().
                            val change = pointerEvent.changes.firstOrNull { it.id == down.id }
                                ?: run { stopTimer(); return@awaitEachGesture }
                            // On lift a consumed change after takeover means interruption, while
                            // an unconsumed one releases with the selection and held milliseconds.
                            // A plain tap commits only if it is unconsumed and rollover has not
                            // already sent space.
                            if (!change.pressed) {
                                stopTimer()
                                if (takeoverDelivered) {
                                    repeatCancelled = true; currentSelection("none")
                                    if (change.isConsumed) currentInterrupted()
                                    else currentRelease(holdSelection, SystemClock.uptimeMillis() - takeoverAtMillis)
                                } else if (!change.isConsumed && !rollover) {
                                    repeatCancelled = true
                                    if (zeroCandidate) currentZero() else currentSpace()
                                }
                                break
                            }
                            // After a rollover commit, movement is ignored and the loop only waits
                            // for the lift.
                            if (rollover) continue
                            // Offsets are converted to dp. For example, 100 px at density 2.5
                            // gives 40 dp, so the thresholds do not change with screen density.
                            val dx = (change.position.x - down.position.x) / density
                            val dy = (change.position.y - down.position.y) / density
                            if (takeoverDelivered) {
                                val next = when {
                                    -dy < 40f -> "none"
                                    // The finger must move at least 40 dp up before a side is
                                    // chosen. For example, dy = -45 and dx = -40 selects "left",
                                    // while dy = -30 stays "none" whatever dx is.
                                    dx <= -36f -> "left"
                                    dx >= 36f -> "right"
                                    else -> "none"
                                }
                                // Only changes are reported, each with one haptic tick, so small
                                // moves within the same zone stay silent.
                                if (next != holdSelection) {
                                    holdSelection = next
                                    currentSelection(next)
                                    Haptics.keyTap(context)
                                }
                            } else {
                                // Before takeover, movement may cancel the pending hold. A zero
                                // match also stops the timer and marks the lift to call onZero
                                // instead of onSpace.
                                if (HarmonySpacePolicy.abandon(dx, dy)) stopTimer()
                                if (!zeroCandidate && HarmonySpacePolicy.zero(dx, dy)) {
                                    stopTimer()
                                    zeroCandidate = true
                                }
                            }
                        }
                    } finally { release() }
                }
            },
        contentAlignment = Alignment.Center,
    ) { content() }
}
