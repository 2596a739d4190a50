/*
 * Marks a cell pressed and plays a haptic tap on touch down.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import com.sellatro.app.core.Haptics

internal suspend fun PressGestureScope.stackCellPress(ctx: Context, pressed: MutableState<Boolean>) {
    pressed.value = true
    Haptics.keyTap(ctx)
    // tryAwaitRelease returns when the finger lifts or when the gesture is cancelled, so pressed
    // is reset in both cases.
    tryAwaitRelease()
    pressed.value = false
}
