/*
 * Pairs a label with foreground, background and border colors; instances compare by value.
 */
package com.sellatro.app.ime.panel

import androidx.compose.ui.graphics.Color

internal data class MembershipBadgePalette(
    val label: String,
    val foreground: Color,
    val background: Color,
    val border: Color,
)
