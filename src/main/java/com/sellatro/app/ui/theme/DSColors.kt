/*
 * Holds one colour per neutral semantic slot, plus the icon and action colours. DS getters read
 * these fields from the instance in LocalDSColors.current, and as a data class it can be compared
 * or derived through the generated copy.
 */
package com.sellatro.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * 设计系统色位结构：中性色语义槽 + 图标色 + 动作色。
 */
data class DSColors(
    val pageBG: Color,

    val cardBG: Color,

    val chipBG: Color,

    val label: Color,

    val secondaryLabel: Color,

    val tertiaryLabel: Color,

    val quaternaryLabel: Color,

    val separator: Color,

    val systemBackground: Color,

    /** 图标色。 */
    val icon: Color,

    /** 动作色。 */
    val action: Color,
) {
    /**
     * InkTertiary reads LocalDSColors.current, not the fields of any particular DSColors instance.
     */
    companion object {
        /** 三级文字色（读自 LocalDSColors，同 DS.tertiaryLabel）。 */
        val InkTertiary: Color @Composable @ReadOnlyComposable get() = LocalDSColors.current.tertiaryLabel
    }
}
