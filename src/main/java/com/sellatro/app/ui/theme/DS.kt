/*
 * Central design tokens for the UI. Neutral colours are read-only composable getters that read
 * LocalDSColors.current on each access, so they follow whichever DSColors the composition provides
 * and can only be read inside composition. Brand and system colours, the card radius, the grid
 * unit and the named icons are fixed values that can be read anywhere. The aliases forward to the
 * primary slots, and TextColor builds on them in turn.
 */
package com.sellatro.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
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
     * Like pageBG above, each of these getters needs a composable caller and returns the slot from
     * the nearest provided DSColors, not a stored value.
     */
    val cardBG: Color @Composable @ReadOnlyComposable get() = LocalDSColors.current.cardBG
    val chipBG: Color @Composable @ReadOnlyComposable get() = LocalDSColors.current.chipBG
    val label: Color @Composable @ReadOnlyComposable get() = LocalDSColors.current.label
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
     * systemRed below is assigned from danger, so changing this colour changes both tokens.
     */
    val danger: Color = Color(0xFFFF3B30)

    // 形状（卡片圆角）
    val cardRadius: androidx.compose.ui.unit.Dp = 14.dp

    // 系统色（固定值）
    val systemRed: Color = danger
    /**
     * These system colours are constants and do not change with the provided DSColors.
     */
    val systemBlue: Color = Color(0xFF007AFF)
    val success: Color = Color(0xFF34C759)
    val warning: Color = Color(0xFFFF9500)
    val chart: Color = Color(0xFF5856D6)
    /** 强调色/彩色底上的文字与图标色。 */
    val onAccent: Color = Color.White

    // 分组卡面，即 cardBG
    val secondaryGroupedBackground: Color @Composable @ReadOnlyComposable get() = cardBG

    // 其它调用处使用的别名（同上面的语义槽）；大写别名另起 JVM 名，免与原名的 getter 冲突
    val text: Color @Composable @ReadOnlyComposable get() = label
    /**
     * Label, text and label all resolve to the same slot, so retheming label changes every one of
     * them.
     */
    @get:JvmName("getLabelAlias") val Label: Color @Composable @ReadOnlyComposable get() = label
    val textSub: Color @Composable @ReadOnlyComposable get() = secondaryLabel
    val fg2: Color @Composable @ReadOnlyComposable get() = secondaryLabel
    @get:JvmName("getSecondaryLabelAlias") val SecondaryLabel: Color @Composable @ReadOnlyComposable get() = secondaryLabel
    @get:JvmName("getChipBGAlias") val ChipBG: Color @Composable @ReadOnlyComposable get() = chipBG
    /**
     * Unlike the other aliases, Accent is a plain value copied from accent, so it needs no
     * composition to read.
     */
    @get:JvmName("getAccentAlias") val Accent: Color = accent

    // 栅格单位（段落间距）
    val gridUnit: Dp = DSSpace.sm

    /** 具名图标：DS.icon(DS.DsIcon.Delete)。 */
    enum class DsIcon(val vector: ImageVector) { Delete(Icons.Outlined.Delete) }

    /**
     * The name icon is shared with the Color property above. DS.icon reads the colour, while
     * DS.icon(DsIcon.Delete) returns that entry's vector.
     */
    fun icon(name: DsIcon): ImageVector = name.vector
}

/** 文字色简写：Ink 主文字，Muted 次要文字（读自 LocalDSColors）。 */
object TextColor {
    /**
     * These getters go through DS and therefore through LocalDSColors, so they also need a
     * composable caller.
     */
    val Ink: Color @Composable @ReadOnlyComposable get() = DS.label
    val Muted: Color @Composable @ReadOnlyComposable get() = DS.secondaryLabel
}
