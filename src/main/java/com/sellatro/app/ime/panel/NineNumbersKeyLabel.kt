/*
 * Renders a fixed two-line key label, "12" above "34", centered and drawn in the theme's cardInk
 * color.
 */
package com.sellatro.app.ime.panel

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.ui.theme.HarmonyKeyText

/**
 * The 12sp line height is below the 13sp font size, so the two lines sit tightly stacked.
 */
@Composable
fun NineNumbersKeyLabel(theme: KbTheme) { HarmonyKeyText(text = "12\n34", color = theme.cardInk, fontSize = 13.sp, lineHeight = 12.sp, align = TextAlign.Center) }
