package com.sellatro.app.ime

import androidx.compose.ui.graphics.Color

/** Map a skin palette to the live keyboard's [KbTheme]; only colours come from the palette. */
internal fun kbThemeFromPal(pal: SkinPal, dark: Boolean): KbTheme {
    val ink = Color(pal.ink)
    val subtle = Color(pal.subtle)
    // Top-bar colours: per-skin barInk/barSub when set, else ink/subtle.
    val barInk = pal.barInk?.let(::Color) ?: ink
    val barSub = pal.barSub?.let(::Color) ?: subtle
    val accent = Color(pal.accent)
    val funcBg = Color(pal.funcBg)
    // These arguments are positional and must follow KbTheme's parameter order. The accent and
    // funcBg colours each fill several slots.
    return KbTheme(
        dark,
        Color(pal.bg),
        barInk,
        barSub,
        accent,
        accent,
        contrastInk(pal.accent),
        accent,
        Color(if (dark) 0x33FFFFFF else 0x24000000),
        Color(pal.keyBg),
        ink,
        subtle,
        accent,
        contrastInk(pal.accent),
        Color(pal.segOn),
        ink,
        barSub,
        funcBg,
        ink,
        funcBg,
        accent,
        dark,
        funcBg,
    )
}

/** Readable near-black/white ink chosen by the brightness of [argb]'s rgb (alpha ignored). */
private fun contrastInk(argb: Long): Color {
    // The masks keep only the rgb bytes, so alpha never affects the choice.
    val r = ((argb shr 16) and 0xFF) / 255.0
    val g = ((argb shr 8) and 0xFF) / 255.0
    val b = (argb and 0xFF) / 255.0
    // Example: yellow 0xFFFFFF00 gives 0.299 + 0.587 = 0.886 > 0.6, so it gets dark ink. Pure blue
    // gives 0.114, so it gets white.
    return if (0.299 * r + 0.587 * g + 0.114 * b > 0.6) Color(0xFF16181D) else Color.White
}

/** A palette is dark iff its keyBg is not low-alpha (>= 0.2) and its luminance is below 0.5. */
fun palIsDark(pal: SkinPal): Boolean {
    val a = ((pal.keyBg shr 24) and 0xFF) / 255.0
    val r = ((pal.keyBg shr 16) and 0xFF) / 255.0
    val g = ((pal.keyBg shr 8) and 0xFF) / 255.0
    val b = (pal.keyBg and 0xFF) / 255.0
    val lum = 0.299 * r + 0.587 * g + 0.114 * b
    // A translucent keyBg counts as light whatever its colour. Example: 0x1A000000 has alpha
    // 26/255 ≈ 0.10, so it is not dark even though its rgb is black.
    return !(a < 0.2) && lum < 0.5
}

/** Theme for any mode: legacy modes keep the old theme; others derive from [SKIN_PALS]. Defaults to system. */
fun themeForMode(mode: String, systemDark: Boolean): KbTheme =
    if (SkinPref.isLegacy(mode)) themeForKeyboardTheme(KeyboardThemeOption.of(mode), systemDark)
    else SKIN_PALS[mode]?.let { kbThemeFromPal(it, palIsDark(it)) }
        ?: themeForKeyboardTheme(KeyboardThemeOption.SYSTEM, systemDark)

/** Preview image name of a skin in [HARMONY_SKINS]; null for unknown modes or skins without one. */
fun skinImageName(mode: String): String? =
    HARMONY_SKINS.firstOrNull { it.mode == mode }?.preview?.image
