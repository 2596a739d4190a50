/*
 * Defines a light and a dark set of eleven shared colors, each passed to DSColors by position, so
 * entry order must match its parameters. dsColors picks one set from a dark flag, and
 * LocalDSColors falls back to the light set.
 */
package com.sellatro.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 设计系统共享色 — 浅色 */
private val LightDSColors = DSColors(
    Color(0xFFF5F6F8),
    Color(0xFFFFFFFF),
    Color(0x1F767680),
    Color(0xFF000000),
    Color(0x993C3C43),
    Color(0x4D3C3C43),
    Color(0x2E3C3C43),
    Color(0x4A3C3C43),
    Color(0xFFFFFFFF),
    Color(0xFF5C5F66),
    Color(0xFF222522),
)

/** 设计系统共享色 — 深色 */
private val DarkDSColors = DSColors(
    Color(0xFF000000),
    Color(0xFF1C1C1E),
    Color(0x3D767680),
    Color(0xFFFFFFFF),
    Color(0x99EBEBF5),
    Color(0x4DEBEBF5),
    Color(0x2EEBEBF5),
    Color(0xA6545458),
    Color(0xFF000000),
    Color(0xFFB4B6BD),
    Color(0xFFFFFFFF),
)

/**
 * As a static local, changing the provided set recomposes the whole provided subtree rather than
 * only its readers. The light set applies where no provider is present.
 */
val LocalDSColors = staticCompositionLocalOf { LightDSColors }

/** 分隔线缩进。 */
val DIVIDER_INSET: Dp = 56.dp

/** 按深浅色模式选取共享色 */
fun dsColors(dark: Boolean) = if (dark) DarkDSColors else LightDSColors
