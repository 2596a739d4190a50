/*
 * Holds a tab's label and its unselected and selected icons.
 */
package com.sellatro.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class TabSpec(
    val label: String,
    val icon: ImageVector,
    val iconSelected: ImageVector,
)
