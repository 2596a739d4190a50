/*
 * Per-side touch padding for a key; every side defaults to zero, and NONE is that all-zero value.
 */
package com.sellatro.app.ime.panel

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class KeyTouchPad(
    val left: Dp = 0.dp,
    val top: Dp = 0.dp,
    val right: Dp = 0.dp,
    val bottom: Dp = 0.dp,
) {
    companion object {
        val NONE = KeyTouchPad()
    }
}
