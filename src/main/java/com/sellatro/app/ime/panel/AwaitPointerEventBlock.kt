package com.sellatro.app.ime.panel

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

/** Awaits one pointer event in the default pass. */
internal fun awaitPointerEventBlock(): suspend AwaitPointerEventScope.() -> PointerEvent = {
    awaitPointerEvent()
}
