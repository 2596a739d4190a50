/*
 * Sets the pressed flag and plays tap feedback at press time, then waits for release or cancel
 * before clearing the flag.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Normal single-tap semantics (no swipe, no long-press). */
internal class CompactKeyPressGesture(
    private val tapFeedback: () -> Unit,
    private val pressed: MutableState<Boolean>,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        with(scope) {
            // Feedback comes on press, so a press that is later cancelled still gives feedback.
            pressed.value = true
            tapFeedback()
            tryAwaitRelease()
            pressed.value = false
        }
    }
}
