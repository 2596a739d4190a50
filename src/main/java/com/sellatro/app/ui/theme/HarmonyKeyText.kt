/*
 * Draws keyboard key text. HarmonyKeyText passes its arguments through to Text and fills in a
 * cached font family when none is given. AppleKeyText first tries a pre-rendered glyph and falls
 * back to HarmonyKeyText at the same size.
 */
package com.sellatro.app.ui.theme

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * 键盘上的文字：参数同 Text，字体默认取 [HarmonyFontCache]（Latin 主体 + SC 中文回落）。
 * align 是 textAlign 的别名。
 */
@Composable
fun HarmonyKeyText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
    align: TextAlign? = textAlign,
) {
    // An explicit fontFamily wins, and only null falls back to HarmonyFontCache.get with the
    // current context. textAlign reaches Text only through align, which defaults to it, so an
    // explicit align overrides textAlign.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        fontFamily = fontFamily ?: HarmonyFontCache.get(LocalContext.current),
        letterSpacing = letterSpacing,
        textAlign = align,
        lineHeight = lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        style = style,
    )
}

/**
 * 九宫格字母键的字母组（如 "ABC"）：有预渲染字形时画字形，否则以 [HarmonyKeyText] 按同一字号绘制。
 */
@Composable
fun AppleKeyText(text: String, color: Color, numberPoints: TextUnit) {
    // AppleKeyGlyph reports whether it drew. numberPoints.value passes the bare number with its
    // unit dropped, so 20.sp arrives as 20f. Only on false is the text drawn, held to one line.
    if (!AppleKeyGlyph(text, numberPoints.value, color)) {
        HarmonyKeyText(text, color = color, fontSize = numberPoints, maxLines = 1)
    }
}
