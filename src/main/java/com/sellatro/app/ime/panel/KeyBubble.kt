package com.sellatro.app.ime.panel

import androidx.compose.ui.geometry.Offset

/** 长按气泡：锚点、键尺寸、标签、候选项、当前选中项与面板偏移。 */
internal data class KeyBubble(
    val anchor: Offset, val keyW: Float, val keyH: Float, val label: String,
    val options: List<String> = emptyList(), val selected: Int = 0, val panelShift: Float = 0f,
)
