package com.sellatro.app.ime.panel

import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Groups the delete swipe callbacks; removeOne and restoreOne are paired through DelUnit values.
 */
internal class DelSwipe(
  /** removes one unit; returns what was removed or null if nothing to remove */
  val removeOne: () -> DelUnit?,
  /** restores a previously removed unit */
  val restoreOne: (DelUnit) -> Unit,
  val onArm: (String, LayoutCoordinates) -> Unit,
  val onCommit: (String) -> Unit,
)
