/*
 * Turns one pointer press on the compact bar into actions. The touch's x position, converted to
 * dp, picks a zone through AppleCompactGeometry, and the stage and punctuation flags read at
 * touch-down decide what that zone does. An undo capsule or notice is checked first, then the busy
 * stage, then the punctuation row, then the normal zones. The mic zone and the delete zone keep
 * tracking the pointer until it lifts, while every other press just waits for release. beginEdit
 * stamps editStartedAt so that busyEnd can report how long an edit was held.
 */
package com.sellatro.app.ime.panel

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import com.sellatro.app.core.TextEditor
import com.sellatro.app.voice.VState
import kotlin.math.abs
import kotlin.math.max

// Handles one press on the compact bar, following the pointer from down to release.
internal suspend fun AwaitPointerEventScope.compactBarPress(
    stageNow: State<Boolean>,
    punctNow: State<Boolean>,
    undoShown: State<Boolean>,
    noticeShown: State<Boolean>,
    stateNow: State<VState>,
    holdNow: State<Boolean>,
    feedback: State<() -> Unit>,
    undoRect: MutableState<Rect>,
    barOrigin: MutableState<Offset>,
    undo: State<() -> Unit>,
    editingNow: State<Boolean>,
    cancel: State<() -> Unit>,
    releaseEdit: State<(Long) -> Unit>,
    editStartedAt: MutableState<Long>,
    mic: State<() -> Unit>,
    insert: State<(String) -> Unit>,
    punct: MutableState<Boolean>,
    pressedZone: MutableIntState,
    expand: State<() -> Unit>,
    keyboard: State<() -> Unit>,
    edit: State<() -> Unit>,
    send: State<() -> Unit>,
    micHolding: MutableState<Boolean>,
    translationSelected: MutableState<Boolean>,
    translate: State<() -> Unit>,
    capturedDelete: State<() -> String>,
    deleteArm: MutableState<String>,
    clear: State<() -> Unit>,
    restore: State<() -> Unit>,
) {
    // The Initial pass with requireUnconsumed = false lets the bar see the press before its
    // children do, even if the down was already consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    down.consume()
    // Both flags are read once, so the whole gesture keeps the meaning it had at touch-down even
    // if they change mid-press.
    val stage = stageNow.value
    val punctuation = punctNow.value
    // size is in pixels, so dividing by density gives dp; for example, 720 px at density 2 is 360
    // dp.
    val width = size.width / density
    val zone = AppleCompactGeometry.zone(down.position.x / density, width, stage, punctuation)
    // Feedback fires on every press, before any branch decides whether the press does anything.
    feedback.value()

    // A tap on the undo capsule restores the text and nothing else acts.
    if (undoShown.value && !stage && !punctuation &&
        undoRect.value.contains(down.position + barOrigin.value)
    ) {
        // undoRect lives in a space offset by barOrigin; a touch at (10, 5) with origin (100, 200)
        // is tested at (110, 205).
        undo.value()
        // Each early branch returns only after the finger lifts or the gesture is cancelled.
        waitForUpOrCancellation(); return
    }
    // While the undo capsule or a notice shows, presses on the first two zones are swallowed.
    if (!stage && !punctuation && zone <= 1 &&
        (undoShown.value || noticeShown.value)
    ) {
        waitForUpOrCancellation(); return
    }

    if (stage) {
        // In the busy stage, zones 0 and 1 end the work through busyEnd, and any other zone
        // cancels.
        if (zone <= 1) busyEnd(
            stateNow, editingNow,
            cancel, releaseEdit, editStartedAt, mic,
        )
        else cancel.value()
        waitForUpOrCancellation(); return
    }
    if (punctuation) {
        when {
            // The zone indexes COMPACT_PUNCTS directly, so zones 0–6 must line up with its seven
            // entries.
            zone in 0..6 -> insert.value(COMPACT_PUNCTS[zone])
            zone == 7 -> insert.value(" ")
            else -> punct.value = false // any other zone leaves punctuation mode
        }
        waitForUpOrCancellation(); return
    }

    // Zones 3 and 6 clear this highlight in their finally blocks; the other zones clear it after
    // release at the end.
    pressedZone.intValue = zone
    // Zones 3 and 6 have no action here, because they are handled below with pointer tracking.
    when (zone) {
        0 -> expand.value()
        1 -> keyboard.value()
        2 -> beginEdit(editStartedAt, edit)
        4 -> send.value()
        5 -> punct.value = true
    }

    when (zone) {
        3 -> {
            micHolding.value = true
            // upAt starts at the down time, so if no later event arrives the hold measures 0 ms.
            var upAt = down.uptimeMillis
            mic.value()
            // Sliding left while holding selects translation.
            var translating = false
            // Selecting translation needs at least 36 dp of leftward drag that is over 1.5 times
            // the vertical drag: dx −40 with dy 20 qualifies (40 > 30), but dy 30 does not (40 <
            // 45).
            val threshold = 36f
            try {
                while (true) {
                    val change = awaitPointerEvent(PointerEventPass.Initial)
                        .changes.firstOrNull { it.id == down.id } ?: break
                    upAt = change.uptimeMillis
                    change.consume()
                    if (!change.pressed) break
                    val dx = (change.position.x - down.position.x) / density
                    val dy = (change.position.y - down.position.y) / density
                    val left = dx <= -threshold && abs(dx) > abs(dy) * 1.5f
                    // Only a change of direction updates translationSelected and fires feedback,
                    // not every move.
                    if (left != translating) {
                        translating = left
                        translationSelected.value = left
                        feedback.value()
                    }
                }
            } finally {
                // This also runs if the pointer vanishes or the coroutine is cancelled. When the
                // press ends on a translation while recording, it translates. In hold mode while
                // recording, a hold over 350 ms ends with a second mic call, and a shorter one
                // cancels: 500 ms gives mic, 200 ms gives cancel.
                micHolding.value = false
                translationSelected.value = false
                pressedZone.intValue = -1
                if (translating && stateNow.value == VState.RECORDING) translate.value()
                else if (holdNow.value && stateNow.value == VState.RECORDING) {
                    if (upAt - down.uptimeMillis > 350L) mic.value() else cancel.value()
                }
            }
        }
        6 -> {
            val swipe = SwipeBackspace(
                capturedDelete.value,
                { insert.value(it); feedback.value() },
                { TextEditor.canRestoreCleared() },
            )
            // One delete fires right away at touch-down, and repeats start 350 ms later.
            swipe.holdDelete()
            var holdTicks = 0
            var holdFireAt = SystemClock.uptimeMillis() + 350L
            // Only a raised finger is a release; a change missing from the event ends
            // the gesture without acting. While the swipe drags, no repeat fires.
            var released = false
            try {
                while (true) {
                    // While dragging, the wait has no timeout, so no repeat fires. Otherwise it
                    // waits until holdFireAt, clamped to at least 1 ms.
                    val event = if (swipe.dragging) awaitPointerEvent(PointerEventPass.Initial)
                    else withTimeoutOrNull(max(holdFireAt - SystemClock.uptimeMillis(), 1L)) {
                        awaitPointerEvent(PointerEventPass.Initial)
                    }
                    // A null event means the timeout passed with no input, so one more repeat
                    // deletes and the next is scheduled from holdIntervalMs.
                    if (event == null) {
                        holdTicks++
                        swipe.holdDelete()
                        holdFireAt = SystemClock.uptimeMillis() + SwipeBackspace.holdIntervalMs(holdTicks)
                        continue
                    }
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    change.consume()
                    if (!change.pressed) { released = true; break }
                    // holdTicks > 0 tells the swipe whether any repeat deletes have already
                    // happened.
                    val prior = swipe.arm
                    swipe.move(
                        (change.position.x - down.position.x) / density,
                        (change.position.y - down.position.y) / density,
                        holdTicks > 0,
                    )
                    deleteArm.value = swipe.arm
                    // Feedback fires only when the arm changes to a non-empty value.
                    if (prior != deleteArm.value && deleteArm.value.isNotEmpty()) feedback.value()
                }
            } finally {
                pressedZone.intValue = -1
                // Only a raised finger applies "clear" or "undo", and any other arm does nothing.
                if (released) when (swipe.arm) {
                    "clear" -> clear.value()
                    "undo" -> restore.value()
                }
                deleteArm.value = ""
            }
        }
    }
    // Other zones wait for release and then clear the highlight.
    if (zone != 3 && zone != 6) {
        waitForUpOrCancellation()
        pressedZone.intValue = -1
    }
}

/** The compact bar's punctuation row, zones 0–6 (7 is space, 8 leaves the row). */
internal val COMPACT_PUNCTS = listOf("，", "。", "？", "！", "、", "：", "；")

/** Ends the busy stage: an edit releases with its held time, a recording finishes, else cancel. */
internal fun busyEnd(
    stateNow: State<VState>,
    editingNow: State<Boolean>,
    cancel: State<() -> Unit>,
    releaseEdit: State<(Long) -> Unit>,
    editStartedAt: MutableState<Long>,
    mic: State<() -> Unit>,
) {
    // An edit takes precedence over recording. A held time comes from the stamp set by beginEdit:
    // started at 10000 and ended at 12500 gives 2500 ms.
    when {
        editingNow.value -> releaseEdit.value(SystemClock.uptimeMillis() - editStartedAt.value)
        stateNow.value == VState.RECORDING -> mic.value()
        else -> cancel.value()
    }
}

/** Starts a voice edit, stamping when it began. */
internal fun beginEdit(editStartedAt: MutableState<Long>, edit: State<() -> Unit>) {
    // The stamp is set before the edit callback runs, so busyEnd measures from the press.
    editStartedAt.value = SystemClock.uptimeMillis()
    edit.value()
}
