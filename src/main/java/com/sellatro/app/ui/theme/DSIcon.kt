/*
 * Icon sizes are fixed dp constants, and three commonly used outlined Material vectors are exposed
 * as getters that read Icons.Outlined on each access. s and chevron are both 16dp but are separate
 * tokens, so changing one leaves the other as it is.
 */
package com.sellatro.app.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * 图标尺寸阶梯（dp）：sm 13 · s 16 · chevron 16 · inline 18 · cellSlot 20 · lg 22 · badge 26 · empty 34 · hero 56。
 * 另有常用图标：search · settings · clock。
 */
object DSIcon {
    val sm = 13.dp

    val chevron = 16.dp

    val inline = 18.dp

    val lg = 22.dp

    val badge = 26.dp

    val empty = 34.dp

    val hero = 56.dp

    val s = 16.dp

    val cellSlot = 20.dp

    val search: ImageVector get() = Icons.Outlined.Search

    val settings: ImageVector get() = Icons.Outlined.Settings

    /**
     * clock returns the outlined History glyph.
     */
    val clock: ImageVector get() = Icons.Outlined.History
}
