package com.sellatro.app.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 图标尺寸阶梯（dp）：sm 13 · chevron 16 · inline 18 · lg 22 · badge 26 · empty 34 · hero 56。
 */
object DSIcon {
    /**
     * Update the object's size list when changing any value here.
     */
    val sm = 13.dp

    val chevron = 16.dp

    val inline = 18.dp

    val lg = 22.dp

    val badge = 26.dp

    val empty = 34.dp

    val hero = 56.dp
}
