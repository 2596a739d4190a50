/*
 * Drives a backspace key that repeats deletion while held and can be swiped to arm a clear or
 * undo. After the first down, it waits against a deadline. A timeout means the key is still held,
 * so one more deletion runs through SwipeBackspace. Pointer moves feed the swipe and publish its
 * arm. On lift, the armed action runs; otherwise a plain tap fires only if there was neither a
 * drag nor a repeat.
 */
package com.sellatro.app.ime.panel

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.sellatro.app.core.TextEditor

/** Backspace-with-swipe gesture; [removeOne]/[restoreOne] default to the host text around the cursor. */
internal fun DeleteSwipeKeyGesture(
    tapFeedback: () -> Unit,
    pressed: MutableState<Boolean>,
    arm: MutableState<String>,
    clear: State<() -> Unit>,
    restore: State<() -> Unit>,
    tap: State<() -> Unit>,
    removeOne: () -> DelUnit? = { TextEditor.backspaceCaptured()?.let { DelUnit(it, null) } },
    restoreOne: (DelUnit) -> Unit = { TextEditor.insertText(it.text) },
): suspend AwaitPointerEventScope.() -> Unit = {
    val first = awaitFirstDown(requireUnconsumed = false)
    pressed.value = true
    tapFeedback()
    var held = 0
    val swipe = SwipeBackspace(
        removeOne = { val s = removeOne(); tapFeedback(); s },
        restoreOne = { t -> if (t != null) restoreOne(t); tapFeedback() },
        canUndo = { TextEditor.canRestoreCleared() },
    )
    var nextAt = first.uptimeMillis + 350L
    try {
        while (true) {
            // The first repeat fires 350 ms after the down. The coercion keeps the wait at least 1
            // ms when the deadline has already passed.
            val wait = (nextAt - SystemClock.uptimeMillis()).coerceAtLeast(1L)
            // While dragging there is no timeout, so holding still no longer repeats deletion.
            val ev = if (swipe.dragging) {
                awaitPointerEvent()
            } else {
                // Null when the wait runs out: the key is still held.
                withTimeoutOrNull(wait, awaitPointerEventBlock())
            }
            if (ev == null) {
                held++
                swipe.holdDelete()
                nextAt = SystemClock.uptimeMillis() + SwipeBackspace.holdIntervalMs(held)
                continue
            }
            val ch = ev.changes.firstOrNull { it.id == first.id } ?: break
            // The loop ends when the first pointer disappears or lifts.
            if (!ch.pressed) break
            val dx = (ch.position.x - first.position.x).toDp()
            val dy = (ch.position.y - first.position.y).toDp()
            val before = swipe.arm
            // longPressed becomes true once any hold repeat has fired.
            swipe.move(dx.value, dy.value, longPressed = held > 0)
            // Feedback plays only when the arm changes to a non-empty value.
            if (swipe.arm != before && swipe.arm.isNotEmpty()) tapFeedback()
            arm.value = swipe.arm
        }
    } finally {
        // This runs even on cancellation, unlike the dispatch below.
        pressed.value = false
    }
    val armAtUp = arm.value
    arm.value = ""
    when (armAtUp) {
        "clear" -> clear.value()
        "undo" -> restore.value()
        else -> if (!swipe.dragging && held == 0) tap.value()
    }
}
