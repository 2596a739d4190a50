/*
 * Builds three fixed keyboard palettes from ARGB values and maps a theme option, plus the system
 * dark flag, to one of them. keyboardTheme spreads eleven palette inputs over every KbTheme slot,
 * so one input often colors several parts.
 */
package com.sellatro.app.ime

import androidx.compose.ui.graphics.Color

/**
 * Shared inputs: micIcon feeds accentInk and wave, bar feeds fanBtn and ring, and brand feeds
 * brandInk and thinkFill. halo, glow and funcKey come from the dark flag, and keyAreaBg and
 * keyAccent keep their KbTheme defaults. For example, CHIMO is light, so its funcKey is
 * 0xFFB8BDC3. INDIGO's panel matches 0xFF1B2340, giving 0xFF26305A, and INK falls through to
 * 0xFF434447.
 */
private fun keyboardTheme(
    dark: Boolean,
    panel: Long,
    bar: Long,
    text: Long,
    subtext: Long,
    keyFill: Long,
    keyFillStrong: Long,
    keyPressed: Long,
    brand: Long,
    micCapsule: Long,
    micIcon: Long,
): KbTheme = KbTheme(
    dark = dark,
    panelBg = Color(panel),
    ink = Color(text),
    sub = Color(subtext),
    brandInk = Color(brand),
    accent = Color(micCapsule),
    accentInk = Color(micIcon),
    wave = Color(micIcon),
    halo = Color(if (dark) 0x33FFFFFFL else 0x24000000L),
    card = Color(keyFill),
    cardInk = Color(text),
    cardSub = Color(subtext),
    send = Color(keyFillStrong),
    sendInk = Color(subtext),
    segOn = Color(keyPressed),
    segOnInk = Color(text),
    segOff = Color(subtext),
    fanBtn = Color(bar),
    fanBtnInk = Color(text),
    ring = Color(bar),
    thinkFill = Color(brand),
    glow = dark,
    // the indigo palette gets its own tinted function key
    funcKey = Color(
        if (!dark) 0xFFB8BDC3 else if (panel == 0xFF1B2340) 0xFF26305A else 0xFF434447
    ),
)

/**
 * SYSTEM maps a dark system to INK and a light one to CHIMO, so INDIGO is reached only by choosing
 * it.
 */
fun themeForKeyboardTheme(
    option: KeyboardThemeOption,
    systemDark: Boolean,
): KbTheme = when (option) {
    KeyboardThemeOption.SYSTEM ->
        if (systemDark) INK_THEME else CHIMO_THEME
    KeyboardThemeOption.CHIMO -> CHIMO_THEME
    KeyboardThemeOption.INK -> INK_THEME
    KeyboardThemeOption.INDIGO -> INDIGO_THEME
}

private val CHIMO_THEME = keyboardTheme(
    dark = false,
    panel = 0xFFDDDFE4,
    bar = 0xFFC8CBD3,
    text = 0xFF1C1C1E,
    subtext = 0xFF65676D,
    keyFill = 0xFFFFFFFF,
    keyFillStrong = 0xFFFFFFFF,
    keyPressed = 0xFFFFFFFF,
    brand = 0xFFD3373C,
    micCapsule = 0xFF1C1C1E,
    micIcon = 0xFFFFFFFF,
)

private val INK_THEME = keyboardTheme(
    dark = true,
    panel = 0xFF323232,
    bar = 0xFF252526,
    text = 0xFFFFFFFF,
    subtext = 0xFF9FA0A4,
    keyFill = 0xFF4B4C4F,
    keyFillStrong = 0xFF3A3B3E,
    keyPressed = 0xFF5D5E62,
    brand = 0xFFE5484D,
    micCapsule = 0xFFEEEDEC,
    micIcon = 0xFF000000,
)

/**
 * funcKey compares panel against this exact value, so editing it gives INDIGO the gray function
 * key.
 */
private val INDIGO_THEME = keyboardTheme(
    dark = true,
    panel = 0xFF1B2340,
    bar = 0xFF151C36,
    text = 0xFFFFFFFF,
    subtext = 0xFF9AA6CC,
    keyFill = 0xFF2B3560,
    keyFillStrong = 0xFF222B4E,
    keyPressed = 0xFF3D4977,
    brand = 0xFF7AA2FF,
    micCapsule = 0xFFEEF1FF,
    micIcon = 0xFF000000,
)
