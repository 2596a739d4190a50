/*
 * Draws the Dual14 shift glyph by passing the lock state, key size, ink colour and shiftPoints to
 * HarmonyShiftGlyph.
 */
package com.sellatro.app.ime.panel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.sellatro.app.ime.KbTheme

@Composable
internal fun PictureDual14ShiftGlyph(
    geometry: PictureKeyboardMetrics.Dual14,
    theme: KbTheme,
    shiftPoints: Float,
    locked: MutableState<Boolean>
) {
    // toInt truncates the key size, so 47.9 is passed as 47.
    HarmonyShiftGlyph(
        locked.value,
        geometry.key.toInt(),
        theme.cardInk,
        shiftPoints
    )
}
