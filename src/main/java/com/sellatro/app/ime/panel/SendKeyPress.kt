package com.sellatro.app.ime.panel

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

/** Flushes pending key rollover, then keeps the key pressed until the finger lifts. */
internal suspend fun PressGestureScope.sendKeyPress(pressed: MutableState<Boolean>) {
    // Flush before showing the key as pressed, so earlier rolled-over keys settle first.
    KeyRollover.flush()
    pressed.value = true
    tryAwaitRelease()
    pressed.value = false
}
