/*
 * Names the glyphs used in settings-row badges and maps each to a Material outlined icon through a
 * getter, so each access reads the Icons property instead of a stored field.
 */
package com.sellatro.app.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.ui.graphics.vector.ImageVector

/** 设置行彩色徽章里用的图形。 */
object DSGlyphs {
    val shield: ImageVector get() = Icons.Outlined.Shield
    val microphone: ImageVector get() = Icons.Outlined.Mic
    val keyboard: ImageVector get() = Icons.Outlined.Keyboard
    val nodes: ImageVector get() = Icons.Outlined.AccountTree
}
