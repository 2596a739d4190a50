package com.sellatro.app.ime.panel

import androidx.compose.ui.graphics.Color

/**
 * Converts theme state into the complete HarmonyOS keyboard surface.
 */
object HarmonyKeyboardSurface {
    fun resolve(
        dark: Boolean,
        nine: Boolean,
        mode: HarmonyPaletteMode? = null,
    ): HarmonySurfaceSpec {
        // An explicit mode overrides dark. Without one, dark maps to DARK and light falls back to
        // GREY.
        val m = mode ?: if (dark) HarmonyPaletteMode.DARK else HarmonyPaletteMode.GREY
        val d = m == HarmonyPaletteMode.DARK
        val g = m == HarmonyPaletteMode.GREY
        // Modes other than DARK and GREY take the last else colors. nine only changes the second
        // and third colors, and for the third it outranks GREY.
        return HarmonySurfaceSpec(
            m,
            nine,
            Color(if (d) 0xFF0C0F1C else 0xFFE3E5E9),
            Color(if (d) 0xFF1E2334 else if (nine) 0xFFFCFCFC else 0xFFFFFFFF),
            Color(if (d) 0xFF2A3146 else if (nine) 0xFFB6BAC1 else if (g) 0xFFACB0BA else 0xFFDDE1E9),
            Color(if (d) 0xFFFFFFFF else 0xFF16181D),
            Color(if (d) 0xFF8A90A6 else 0xFF8A8E98),
            Color(if (d) 0xFF4B6BFF else if (g) 0xFF1A1A1C else 0xFFCC785C),
            Color(if (d) 0xFF323A52 else if (g) 0xFFE7E9EF else 0xFFE1E5EF),
            Color(if (d) 0xFF252B40 else if (g) 0xFFE9EBEF else 0xFFF1DDD2),
        )
    }
}
