package com.sellatro.app.ime.panel

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass

/** Awaits one pointer event in the Initial pass. */
internal fun awaitInitialPassEventBlock(): suspend AwaitPointerEventScope.() -> PointerEvent = {
    awaitPointerEvent(pass = PointerEventPass.Initial)
}
