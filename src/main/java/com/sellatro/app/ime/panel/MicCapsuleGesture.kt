package com.sellatro.app.ime.panel

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Handles one press on the mic capsule. A busy press can only become a busy tap. In hold-to-talk
 * mode it reports a none/left/right selection and a release with the press duration. Otherwise a
 * plain tap, or an upward drag that reveals and arms an arc picker, decides between tap and
 * translate.
 */
internal suspend fun AwaitPointerEventScope.micCapsuleGesture(
    revisionNow: State<Long>,
    busyNow: State<Boolean>,
    holdToTalk: Boolean,
    density: Density,
    scope: CoroutineScope,
    pressed: MutableState<Boolean>,
    feedback: State<() -> Unit>,
    busyTap: State<() -> Unit>,
    canHold: State<() -> Boolean>,
    holdStart: State<() -> Unit>,
    holdSel: State<(String) -> Unit>,
    holdRelease: State<(String, Long) -> Unit>,
    picker: State<(Boolean, Boolean) -> Unit>,
    translate: State<() -> Unit>,
    tap: State<() -> Unit>,
) {
    val down = awaitFirstDown()
    // downAt and epoch are read at touch-down: durations are measured from downAt, and any later
    // change of revisionNow away from epoch stops the press from counting as a tap or translate.
    val downAt = SystemClock.uptimeMillis()
    val epoch = revisionNow.value
    var arcTimer: Job? = null
    var holding = false
    var releaseDelivered = false
    var selection = "none"
    var arcRevealed = false
    var arcSelected = false
    pressed.value = true
    // upward is in dp and positive above the touch-down point; feedback fires once on reveal, then
    // again only when the selected state flips.
    fun applyArc(upward: Float) {
        // Reveal once the upward drag passes the threshold, then track arming from the same distance.
        val newlyRevealed = !arcRevealed && HarmonyVoiceArcPolicy.reveal(upward)
        if (newlyRevealed) {
            arcRevealed = true
            // Revealing by drag cancels the arc timer so that it cannot reveal the arc a second
            // time.
            arcTimer?.cancel()
            feedback.value()
        }
        val nextSelected = HarmonyVoiceArcPolicy.selected(upward)
        if (arcRevealed && (newlyRevealed || nextSelected != arcSelected)) {
            arcSelected = nextSelected
            if (!newlyRevealed) feedback.value()
            // picker receives (visible, selected); the finally block hides it with (false, false).
            picker.value(true, arcSelected)
        }
    }
    try {
        feedback.value()
        if (busyNow.value) {
            // While busy, a press can only ever become a busy tap.
            val tappedWhileBusy = waitForUpOrCancellation() != null && busyNow.value
            // The synchronously captured epoch prevents a stale click from leaking into
            // a newer busy-to-idle transition.
            if (tappedWhileBusy && revisionNow.value == epoch) busyTap.value()
            return
        }
        if (holdToTalk) {
            // When holding is refused, holding stays false, so the finally block makes no hold
            // calls.
            if (!canHold.value()) return
            holding = true
            holdStart.value()
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id }
                // Only a lift that was not consumed is delivered here; a lost pointer or a
                // consumed lift is left to the finally block.
                if (change == null || !change.pressed) {
                    if (change != null && !change.isConsumed) {
                        releaseDelivered = true
                        holdRelease.value(selection, SystemClock.uptimeMillis() - downAt)
                    }
                    break
                }
                // Screen y grows downward, so 120 px up at density 2 gives up = 60 dp.
                val up = (down.position.y - change.position.y) / density.density
                val dx = (change.position.x - down.position.x) / density.density
                // Sideways choices need at least 40 dp upward first: up 50 with dx -40 gives
                // "left", while up 30 with dx -80 stays "none".
                val newSelection = when {
                    up < 40f -> "none"
                    dx <= -36f -> "left"
                    dx >= 36f -> "right"
                    else -> "none"
                }
                // Only changes are reported, so feedback and holdSel fire once per zone crossing
                // rather than on every move.
                if (newSelection != selection) {
                    selection = newSelection
                    feedback.value()
                    holdSel.value(selection)
                }
            }
        } else {
            // The timer gets lambdas over the local arc flags, so it and applyArc share one reveal
            // state.
            arcTimer = scope.launch {
                micCapsuleArcTimer(
                    busyNow = busyNow,
                    revisionNow = revisionNow,
                    epoch = epoch,
                    isRevealed = { arcRevealed },
                    onRevealed = { arcRevealed = true },
                    isSelected = { arcSelected },
                    feedback = feedback,
                    picker = picker,
                )
            }
            var released = false
            while (true) {
                val event = awaitPointerEvent()
                // If the pointer is lost, released stays false and no action runs.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break

                if (!change.pressed) {
                    // A consumed release is not a tap.
                    released = !change.isConsumed
                    break
                }

                if (busyNow.value || revisionNow.value != epoch) break
                val upward = (down.position.y - change.position.y) / density.density
                applyArc(upward)
            }
            // A release with the arc revealed but not selected runs neither translate nor tap.
            if (released && !busyNow.value && revisionNow.value == epoch) {
                when {
                    arcRevealed && arcSelected -> translate.value()
                    !arcRevealed -> tap.value()
                }
            }
        }
    } finally {
        arcTimer?.cancel()
        pressed.value = false
        picker.value(false, false)
        if (holding) {
            holdSel.value("none")
            // No release reached the hold session; report one so it always ends.
            if (!releaseDelivered) {
                holdRelease.value("left", SystemClock.uptimeMillis() - downAt)
            }
        }
    }
}
