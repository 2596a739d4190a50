/*
 * Holds one keyboard palette and derives per-surface colors from it: pressed backgrounds,
 * dark-mode borders by role, shadow radius and color, and a KbTheme copy carrying the palette's
 * colors. Dark mode comes only from mode being DARK, while nine chooses the pressed-color swap and
 * the light shadow tint.
 */
package com.sellatro.app.ime.panel

import androidx.compose.ui.graphics.Color

import com.sellatro.app.ime.KbTheme

data class HarmonySurfaceSpec(
    val mode: HarmonyPaletteMode,
    val nine: Boolean,
    val body: Color,
    val key: Color,
    val function: Color,
    val ink: Color,
    val subtle: Color,
    val accent: Color,
    val press: Color,
    val firstCandidate: Color,
) {
    val dark: Boolean get() = mode == HarmonyPaletteMode.DARK

    /** Nine-key layouts swap between key and function colors instead of using [press]. */
    fun pressed(bg: Color): Color = when {
        !nine -> press
        bg == function -> key
        // Any background other than accent, function or key also presses to function, while an
        // accent background stays accent.
        bg == key || bg != accent -> function
        else -> accent
    }

    fun border(role: HarmonySurfaceRole): Color = when {
        !dark || role == HarmonySurfaceRole.FLAT || role == HarmonySurfaceRole.READING -> Color.Transparent
        role == HarmonySurfaceRole.FUNCTION || role == HarmonySurfaceRole.STRIP -> Color.White.copy(alpha = 0.05f)
        else -> Color.White.copy(alpha = 0.06f)
    }

    val shadowRadius: Float get() = when {
        !dark -> 0.35f
        else -> 1.2f
    }

    val shadowColor: Color get() = when {
        dark -> Color(0x42000000)
        // Reached only when not dark, so a dark nine-key palette uses the translucent black.
        nine -> Color(0xFFBFC1C5)
        else -> Color(0x30000000)
    }

    fun theme(base: KbTheme): KbTheme {
        val secondaryText = if (dark) subtle else Color(0xFF4B4F58)
        return base.copy(
            dark = dark,
            panelBg = body,
            ink = ink,
            sub = secondaryText,
            card = key,
            cardInk = ink,
            funcKey = function,
            keyAreaBg = body,
            keyAccent = accent,
        )
    }
}
