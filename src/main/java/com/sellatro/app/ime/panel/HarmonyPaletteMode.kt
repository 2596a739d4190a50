/*
 * Palette modes; the surface spec treats LIGHT and GREY alike, and DARK differently.
 */
package com.sellatro.app.ime.panel

enum class HarmonyPaletteMode {
    LIGHT, GREY, DARK
}
