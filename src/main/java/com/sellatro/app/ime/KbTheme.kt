package com.sellatro.app.ime

import androidx.compose.ui.graphics.Color

/** Design tokens for the keyboard. Colors passed into Compose-rendered parts. */
data class KbTheme(
    val dark: Boolean,
    val panelBg: Color,      // panel background
    val ink: Color,          // primary text
    val sub: Color,          // secondary text, tick labels
    val brandInk: Color,     // segment/fan indicators
    val accent: Color,       // recording accent / warning
    val accentInk: Color,    // accent text (chimo: white)
    val wave: Color,         // recording waveform bars
    val halo: Color,         // recording radar rings
    val card: Color,         // transcribing preview card bg
    val cardInk: Color,      // transcribing preview text
    val cardSub: Color,      // spinner in preview
    val send: Color,         // send arrow
    val sendInk: Color,      // send arrow icon
    val segOn: Color,        // active voice-mode segment fill
    val segOnInk: Color,     // active voice-mode segment text
    val segOff: Color,       // inactive segment text
    val fanBtn: Color,       // radial menu button fill
    val fanBtnInk: Color,    // radial menu icon
    val ring: Color,         // radial ring / pie trough
    val thinkFill: Color,    // in-flight (ASR/LLM) result pass
    val glow: Boolean,       // translate pill shows brand glow
    val funcKey: Color,       // QWERTY function key background (shift / 123 / delete)
    val keyAreaBg: Color = panelBg,  // QWERTY key-area background (defaults to `panelBg`)
    val keyAccent: Color = brandInk  // QWERTY enter key background (defaults to the `brandInk` accent)
)
