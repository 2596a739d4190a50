/*
 * Marks the capsule key pressed and plays tap feedback as soon as the press lands. It then
 * suspends until the pointer lifts or the press is cancelled, and clears the pressed flag.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Capsule single-tap semantics: press visual + tap feedback + tryAwaitRelease. */
internal class CapsuleKeyPressGesture(
    private val tapFeedback: () -> Unit,
    private val pressed: MutableState<Boolean>,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        with(scope) {
            pressed.value = true
            tapFeedback()
            // The Boolean result is ignored, so release and cancel are handled the same way.
            tryAwaitRelease()
            pressed.value = false
        }
    }
}
