/*
 * Converts a pointer's vertical travel from startY to dp: downward is positive, upward negative.
 */
package com.sellatro.app.ime.panel

import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density

internal fun pressDeltaDp(density: Density, startY: Float, change: PointerInputChange): Float =
    with(density) { (change.position.y - startY).toDp().value }
