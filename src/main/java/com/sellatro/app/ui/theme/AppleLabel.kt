/*
 * Wraps Material3 Text with design-system defaults for color, size and label font family, and
 * accepts alias parameters for the same settings. Each alias defaults to the one before it
 * (fontSize to size to style to font, fontWeight to weight, textAlign to align), so only the last
 * link of each chain reaches Text.
 */
package com.sellatro.app.ui.theme

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * 设计系统文字：默认 label 色、row 字号、标签字体。文本原样显示，需要翻译的调用方先过
 * appleSettingsText / appleFormLabel。
 *
 * 字号也可写作 size / style / font，字重写作 weight，对齐写作 align（各调用处的叫法）；
 * 同时给出时以别名为准。
 */
@Composable
fun AppleLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = DS.label,
    fontSize: TextUnit = DSFont.row,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    fontFamily: FontFamily? = DSFont.labelFamily,
    size: TextUnit = fontSize,
    style: TextUnit = size,
    font: TextUnit = style,
    weight: FontWeight? = fontWeight,
    align: TextAlign? = textAlign,
) {
    // For example fontSize = 13.sp with font = 17.sp draws at 17.sp, while size = 15.sp alone
    // flows through style and font as 15.sp; lines are unlimited and clipped by default.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = font,
        fontWeight = weight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textAlign = align,
        lineHeight = lineHeight,
        overflow = overflow,
        maxLines = maxLines,
    )
}
