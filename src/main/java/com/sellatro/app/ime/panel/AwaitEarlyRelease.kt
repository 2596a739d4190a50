/*
 * Loops over pointer events, tracking only the first pointer's id, and returns nothing else, so
 * without a caller timeout it waits indefinitely.
 */
package com.sellatro.app.ime.panel

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density

// 等待首指结果（1=松手或指针消失 2=下滑超过 22dp）；超时由调用方控制
internal suspend fun AwaitPointerEventScope.awaitEarlyRelease(
  first: PointerInputChange,
  density: Density,
  startY: Float
): Int {
  while (true) {
    val ev = awaitPointerEvent()
    val ch = ev.changes.firstOrNull { it.id == first.id } ?: return 1
    if (!ch.pressed) return 1
    // Upward movement gives a negative delta, so only a downward drag yields 2.
    if (pressDeltaDp(density, startY, ch) > 22f) return 2
  }
}
