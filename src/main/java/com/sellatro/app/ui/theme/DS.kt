package com.sellatro.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Design System core — 设计令牌。
 *
 * 中性色读自 LocalDSColors；accent/danger 品牌色为固定值。
 */
object DS {
    // 中性色（读自 LocalDSColors）
    val pageBG: Color @Composable @ReadOnlyComposable get() = LocalDSColors.current.pageBG
    /**
     * Each getter reads LocalDSColors on access, so it must be called from composition and follows
     * whichever DSColors the nearest provider supplies.
     */
    val cardBG: Color @Composable @ReadOnlyComposable get() = LocalDSColors.current.cardBG
    val chipBG: Color @Composable @ReadOnlyComposable get() = LocalDSColors.current.chipBG
    val label: Color @Composable @ReadOnlyComposable get() = LocalDSColors.current.label
    /**
     * Unlike accent, action comes from LocalDSColors, so it can differ per palette.
     */
    val action: Color @Composable @ReadOnlyComposable get() = LocalDSColors.current.action
    val secondaryLabel: Color @Composable @ReadOnlyComposable get() = LocalDSColors.current.secondaryLabel
    val tertiaryLabel: Color @Composable @ReadOnlyComposable get() = LocalDSColors.current.tertiaryLabel
    val quaternaryLabel: Color @Composable @ReadOnlyComposable get() = LocalDSColors.current.quaternaryLabel
    val separator: Color @Composable @ReadOnlyComposable get() = LocalDSColors.current.separator
    val systemBackground: Color @Composable @ReadOnlyComposable get() = LocalDSColors.current.systemBackground
    val icon: Color @Composable @ReadOnlyComposable get() = LocalDSColors.current.icon

    // 品牌色（固定值）
    val accent: Color = Color(0xFFE5484D)
    /**
     * Fixed value; it stays the same whichever DSColors is provided.
     */
    val danger: Color = Color(0xFFFF3B30)

    // 形状（卡片圆角）
    val cardRadius: androidx.compose.ui.unit.Dp = 14.dp
}
