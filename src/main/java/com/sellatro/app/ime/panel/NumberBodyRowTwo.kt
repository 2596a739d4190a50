/*
 * Lays out a bottom row in a RowScope: an ABC key that calls onLetters, a key that calls
 * onNineNumbers, a space key and an enter key.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.ui.theme.HarmonyKeyText

@Composable
fun RowScope.NumberBodyRowTwo(theme: KbTheme, bottomUnit: Float, onLetters: () -> Unit, onNineNumbers: () -> Unit, onSymbol: (String) -> Unit, onEnter: () -> Unit) {
    // The width factors sum to 9.99, so bottomUnit 36 gives a row of about 359.6dp; this key uses
    // a fixed background color and KbPalette.Text instead of theme colors.
    FuncKey(theme, Modifier.width((bottomUnit*1.83f).dp), onTap = onLetters, enabledBg = Color(0xFF4B6BFF), content = { HarmonyKeyText("ABC", color = KbPalette.Text, fontSize = 12.sp, lineHeight = 14.sp, textAlign = TextAlign.Center) })
    FuncKey(theme, Modifier.width((bottomUnit*1.18f).dp), onTap = onNineNumbers, content = { NineNumbersKeyLabel(theme) })
    // Space is sent as " " through onSymbol, and the minor tap is a remembered no-op.
    SpaceKey(theme, Modifier.width((bottomUnit*4.86f).dp), onTap = remember(onSymbol) { { onSymbol(" ") } }, onMinorTap = remember { {} })
    EnterKey(theme, Modifier.width((bottomUnit*2.12f).dp), onEnter)
}
