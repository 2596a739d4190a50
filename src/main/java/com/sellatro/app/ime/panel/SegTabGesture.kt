/*
 * Handles one tab press: a quick release is a tap; otherwise a chip menu opens, downward drag
 * picks a hot chip, and release commits it.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density

internal suspend fun AwaitPointerEventScope.segTabGesture(
  tapFeedback: () -> Unit,
  onTap: () -> Unit,
  onOpen: () -> Unit,
  chipCount: Int,
  onHot: (Int) -> Unit,
  onClose: () -> Unit,
  onCommit: (Int) -> Unit,
  pressed: MutableState<Boolean>,
  density: Density
) {
  val first = awaitFirstDown(requireUnconsumed = false)
  pressed.value = true
  tapFeedback()
  val startY = first.position.y
  // A null result (200 ms timeout) and 2 (22dp drag) both fall through to opening the menu.
  when (withTimeoutOrNull(200) { awaitEarlyRelease(first, density, startY) }) {
    1 -> { pressed.value = false; onTap(); return }
  }
  onOpen()
  tapFeedback()
  var cur = -1
  while (true) {
    val ev = awaitPointerEvent()
    val ch = ev.changes.firstOrNull { it.id == first.id }
    // Close runs before commit; releasing within 22dp commits nothing.
    if (ch == null || !ch.pressed) { pressed.value = false; onClose(); if (cur >= 0) onCommit(cur); return }
    val dy = pressDeltaDp(density, startY, ch)
    // For example, dy 40 gives chip 0 and dy 80 gives chip 1, unless chipCount is 1.
    val next = when { dy <= 22f -> -1; chipCount == 1 -> 0; dy <= 69f -> 0; else -> 1 }
    if (next != cur) { cur = next; if (next >= 0) tapFeedback(); onHot(next) }
  }
}
