/*
 * Draws numbers, amount text and a cloud symbol from prerendered vector drawables instead of a
 * font, using per-glyph metrics from the numberGlyphs table. AppleNativeNumberGlyph looks up one
 * glyph by value, size and weight, scales its box and tints it into a Canvas. AppleAmountText
 * first calls amountHeadTruncated to fit the string into the available width, then lays the
 * 16-point glyphs side by side. Each drawable is painted 2 dp up and to the left of its advance
 * box, so its padding sits outside that box. Every composable also writes the size, weight and
 * resource names into semantics alongside the text or description.
 */
package com.sellatro.app.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.sellatro.app.R

/**
 * Lookup table read by every function below; a glyph is found by matching kind, value, points and
 * weight, so the digits 0–9 appear twice and are told apart only by size and weight (15 semibold
 * vs 10 regular). The 16-point rows share a width and height of 15.875486 by 19.09375, and
 * AppleAmountText uses that 19.09375 as its fixed height.
 */
val numberGlyphs = listOf(
    NumberGlyph("text", "零", 16f, "regular", R.drawable.apple_number_glyph_000, "apple_number_glyph_000", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "壹", 16f, "regular", R.drawable.apple_number_glyph_001, "apple_number_glyph_001", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "贰", 16f, "regular", R.drawable.apple_number_glyph_002, "apple_number_glyph_002", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "叁", 16f, "regular", R.drawable.apple_number_glyph_003, "apple_number_glyph_003", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "肆", 16f, "regular", R.drawable.apple_number_glyph_004, "apple_number_glyph_004", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "伍", 16f, "regular", R.drawable.apple_number_glyph_005, "apple_number_glyph_005", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "陆", 16f, "regular", R.drawable.apple_number_glyph_006, "apple_number_glyph_006", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "柒", 16f, "regular", R.drawable.apple_number_glyph_007, "apple_number_glyph_007", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "捌", 16f, "regular", R.drawable.apple_number_glyph_008, "apple_number_glyph_008", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "玖", 16f, "regular", R.drawable.apple_number_glyph_009, "apple_number_glyph_009", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "拾", 16f, "regular", R.drawable.apple_number_glyph_010, "apple_number_glyph_010", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "佰", 16f, "regular", R.drawable.apple_number_glyph_011, "apple_number_glyph_011", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "仟", 16f, "regular", R.drawable.apple_number_glyph_012, "apple_number_glyph_012", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "万", 16f, "regular", R.drawable.apple_number_glyph_013, "apple_number_glyph_013", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "亿", 16f, "regular", R.drawable.apple_number_glyph_014, "apple_number_glyph_014", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "元", 16f, "regular", R.drawable.apple_number_glyph_015, "apple_number_glyph_015", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "整", 16f, "regular", R.drawable.apple_number_glyph_016, "apple_number_glyph_016", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "角", 16f, "regular", R.drawable.apple_number_glyph_017, "apple_number_glyph_017", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "分", 16f, "regular", R.drawable.apple_number_glyph_018, "apple_number_glyph_018", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "点", 16f, "regular", R.drawable.apple_number_glyph_019, "apple_number_glyph_019", 15.875486f, 19.09375f, 20f, 24f),
    NumberGlyph("text", "…", 16f, "regular", R.drawable.apple_number_glyph_020, "apple_number_glyph_020", 12.5625f, 19.09375f, 17f, 24f),
    NumberGlyph("text", "?", 19f, "regular", R.drawable.apple_number_glyph_021, "apple_number_glyph_021", 9.255428f, 22.673828f, 14f, 27f),
    NumberGlyph("text", "@", 19f, "regular", R.drawable.apple_number_glyph_022, "apple_number_glyph_022", 16.921055f, 22.673828f, 21f, 27f),
    NumberGlyph("text", "/", 19f, "regular", R.drawable.apple_number_glyph_023, "apple_number_glyph_023", 5.2999067f, 22.673828f, 10f, 27f),
    NumberGlyph("text", "!", 19f, "regular", R.drawable.apple_number_glyph_024, "apple_number_glyph_024", 5.38763f, 22.673828f, 10f, 27f),
    NumberGlyph("text", "。", 19f, "regular", R.drawable.apple_number_glyph_025, "apple_number_glyph_025", 9.592412f, 22.673828f, 14f, 27f),
    NumberGlyph("text", ".", 19f, "regular", R.drawable.apple_number_glyph_026, "apple_number_glyph_026", 5.0536656f, 22.673828f, 10f, 27f),
    NumberGlyph("text", "%", 19f, "regular", R.drawable.apple_number_glyph_027, "apple_number_glyph_027", 16.932901f, 22.673828f, 21f, 27f),
    NumberGlyph("text", "(", 19f, "regular", R.drawable.apple_number_glyph_028, "apple_number_glyph_028", 6.7067075f, 22.673828f, 11f, 27f),
    NumberGlyph("text", ")", 19f, "regular", R.drawable.apple_number_glyph_029, "apple_number_glyph_029", 6.7067075f, 22.673828f, 11f, 27f),
    NumberGlyph("sf-symbol", "cloud", 13f, "regular", R.drawable.apple_number_glyph_030, "apple_number_glyph_030", 17f, 12.333333f, 21f, 17f),
    NumberGlyph("text", "2", 15f, "semibold", R.drawable.apple_number_glyph_031, "apple_number_glyph_031", 9.194073f, 17.90039f, 14f, 22f),
    NumberGlyph("text", "0", 15f, "semibold", R.drawable.apple_number_glyph_032, "apple_number_glyph_032", 9.733372f, 17.90039f, 14f, 22f),
    NumberGlyph("text", "1", 15f, "semibold", R.drawable.apple_number_glyph_033, "apple_number_glyph_033", 7.1781993f, 17.90039f, 12f, 22f),
    NumberGlyph("text", "3", 15f, "semibold", R.drawable.apple_number_glyph_034, "apple_number_glyph_034", 9.568827f, 17.90039f, 14f, 22f),
    NumberGlyph("text", "4", 15f, "semibold", R.drawable.apple_number_glyph_035, "apple_number_glyph_035", 9.831766f, 17.90039f, 14f, 22f),
    NumberGlyph("text", "5", 15f, "semibold", R.drawable.apple_number_glyph_036, "apple_number_glyph_036", 9.467141f, 17.90039f, 14f, 22f),
    NumberGlyph("text", "6", 15f, "semibold", R.drawable.apple_number_glyph_037, "apple_number_glyph_037", 9.761696f, 17.90039f, 14f, 22f),
    NumberGlyph("text", "7", 15f, "semibold", R.drawable.apple_number_glyph_038, "apple_number_glyph_038", 8.639631f, 17.90039f, 13f, 22f),
    NumberGlyph("text", "8", 15f, "semibold", R.drawable.apple_number_glyph_039, "apple_number_glyph_039", 9.869846f, 17.90039f, 14f, 22f),
    NumberGlyph("text", "9", 15f, "semibold", R.drawable.apple_number_glyph_040, "apple_number_glyph_040", 9.761696f, 17.90039f, 14f, 22f),
    NumberGlyph("text", "0", 10f, "regular", R.drawable.apple_glyph_060, "apple_glyph_060", 6.4160156f, 11.933594f, 11f, 16f),
    NumberGlyph("text", "1", 10f, "regular", R.drawable.apple_glyph_061, "apple_glyph_061", 4.7558594f, 11.933594f, 9f, 16f),
    NumberGlyph("text", "2", 10f, "regular", R.drawable.apple_glyph_062, "apple_glyph_062", 6.1523438f, 11.933594f, 11f, 16f),
    NumberGlyph("text", "3", 10f, "regular", R.drawable.apple_glyph_063, "apple_glyph_063", 6.3867188f, 11.933594f, 11f, 16f),
    NumberGlyph("text", "4", 10f, "regular", R.drawable.apple_glyph_064, "apple_glyph_064", 6.5527344f, 11.933594f, 11f, 16f),
    NumberGlyph("text", "5", 10f, "regular", R.drawable.apple_glyph_065, "apple_glyph_065", 6.298828f, 11.933594f, 11f, 16f),
    NumberGlyph("text", "6", 10f, "regular", R.drawable.apple_glyph_066, "apple_glyph_066", 6.484375f, 11.933594f, 11f, 16f),
    NumberGlyph("text", "7", 10f, "regular", R.drawable.apple_glyph_067, "apple_glyph_067", 5.810547f, 11.933594f, 10f, 16f),
    NumberGlyph("text", "8", 10f, "regular", R.drawable.apple_glyph_068, "apple_glyph_068", 6.5039062f, 11.933594f, 11f, 16f),
    NumberGlyph("text", "9", 10f, "regular", R.drawable.apple_glyph_069, "apple_glyph_069", 6.484375f, 11.933594f, 11f, 16f),
)

/**
 * Returns false without drawing anything when no entry matches, so the caller can fall back to
 * other rendering; returns true once the Canvas has been emitted.
 */
@Composable
fun AppleNativeNumberGlyph(
    value: String,
    points: Float,
    weight: String,
    color: Color,
    modifier: Modifier = Modifier,
    displayPoints: Float = points
): Boolean {
    // Float equality on points is exact, so only the sizes listed in the table (10, 13, 15, 16,
    // 19) can ever match.
    val glyph = numberGlyphs.firstOrNull {
        it.kind == "text" && it.value == value && it.points == points && it.weight == weight
    } ?: return false
    // painterResource must be called during composition, so it is resolved here before the Canvas
    // draw lambda runs.
    val painter = painterResource(glyph.resource)
    // Scales the table metrics to the requested display size, e.g. points 10 and displayPoints 20
    // give scale 2, so the regular "5" (advance 6.298828) becomes a 12.6 dp wide, 23.87 dp high
    // box.
    val scale = displayPoints / points
    Canvas(
        modifier = modifier
            .size(width = (glyph.advance * scale).dp, height = (glyph.lineHeight * scale).dp)
            .semantics {
                // Semantics carry the logical value rather than the drawable, so tests and
                // accessibility see the characters.
                text = AnnotatedString(value)
                set(AppleGlyphFontSize, displayPoints)
                set(AppleGlyphFontWeight, weight)
                set(AppleGlyphResourceName, glyph.resourceName)
            }
    ) {
        // The -2 dp offset is scaled too, keeping the padded drawable aligned with the scaled
        // advance box (-4 dp at scale 2).
        val originX = (-2f * scale).dp.toPx()
        val originY = (-2f * scale).dp.toPx()
        translate(left = originX, top = originY) {
            with(painter) {
                // Drawn at the padded size, not the box size, so the drawable keeps its own
                // proportions; the tint replaces its colors with the requested one.
                draw(
                    Size(
                        (glyph.paddedWidth * scale).dp.toPx(),
                        (glyph.paddedHeight * scale).dp.toPx(),
                    ),
                    colorFilter = ColorFilter.tint(color)
                )
            }
        }
    }
    // Reached only after a successful lookup and draw.
    return true
}

/// 超出宽度时从前端逐字截断并在最前补 `…`，保留末尾字符；不做中间截断。
fun amountHeadTruncated(value: String, maxWidth: Float): String {
    // Width model in dp built from the 16-point entries, which include "…" (12.5625) but not the
    // 19-point punctuation; any character without a 16-point entry is counted as 16 dp wide.
    val glyphs = numberGlyphs.filter { it.points == 16f }.associateBy { it.value }
    fun width(s: String): Float = s.sumOf { (glyphs[it.toString()]?.advance ?: 16f).toDouble() }.toFloat()
    // Strings that already fit come back unchanged, with no ellipsis.
    if (width(value) <= maxWidth) return value
    var tail = value
    // Drops leading characters until the ellipsis plus the rest fits. With maxWidth 50 and "壹贰叁肆":
    // 76.06 → 60.19 → "…叁肆" at 44.31, which fits.
    while (tail.isNotEmpty() && width("…$tail") > maxWidth) tail = tail.drop(1)
    // When even "…" alone (12.5625) is wider than maxWidth, the result is empty; otherwise a fully
    // dropped tail yields just "…".
    return if (width("…") <= maxWidth) "…$tail" else ""
}

/**
 * Every character that survives truncation must have exactly one 16-point entry, or single throws
 * during composition.
 */
@Composable
fun AppleAmountText(value: String, color: Color, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier = modifier) {
        // maxWidth.value is the constraint in dp, the same unit as the table's advances.
        val visible = amountHeadTruncated(value, maxWidth.value)
        // Empty input or an empty truncation gives no glyphs, and the Canvas below then has zero
        // width.
        val glyphs = visible.map { character ->
            numberGlyphs.single { it.points == 16f && it.value == character.toString() }
        }
        // Painters are resolved in composition, one per glyph and in the same order, because the
        // draw lambda below is not composable and indexes them by position.
        val painters = glyphs.map { painterResource(it.resource) }
        // Canvas width is the sum of the visible glyphs' advances, which never exceeds maxWidth
        // when truncation produced a non-empty result.
        val width = glyphs.sumOf { it.advance.toDouble() }.toFloat()
        Canvas(
            modifier = Modifier
                .size(width = width.dp, height = 19.09375f.dp)
                .semantics {
                    // Semantics keep the full untruncated value, while the resource name list
                    // reflects only the glyphs actually drawn, joined by commas.
                    text = AnnotatedString(value)
                    set(AppleGlyphFontSize, 16f)
                    set(AppleGlyphFontWeight, "regular")
                    set(AppleGlyphResourceName, glyphs.joinToString(",") { it.resourceName })
                }
        ) {
            // Pen position in pixels; each glyph is drawn at the current pen minus the 2 dp
            // padding, then the pen advances by that glyph's advance, not its padded width.
            var advanceX = 0f
            glyphs.forEachIndexed { index, glyph ->
                translate(left = advanceX - 2.dp.toPx(), top = -2.dp.toPx()) {
                    with(painters[index]) {
                        draw(
                            Size(glyph.paddedWidth.dp.toPx(), glyph.paddedHeight.dp.toPx()),
                            colorFilter = ColorFilter.tint(color),
                        )
                    }
                }
                // Advancing by the advance rather than paddedWidth lets neighboring padded
                // drawables overlap, so glyphs sit at their text spacing.
                advanceX += glyph.advance.dp.toPx()
            }
        }
    }
}

/**
 * Draws the single "cloud" symbol entry at its native 13-point size with no scaling; single throws
 * unless the table holds exactly one such entry.
 */
@Composable
fun AppleAmountCloud(color: Color, modifier: Modifier = Modifier) {
    val glyph = numberGlyphs.single { it.kind == "sf-symbol" && it.value == "cloud" }
    val painter = painterResource(glyph.resource)
    Canvas(
        modifier = modifier
            .size(width = glyph.advance.dp, height = glyph.lineHeight.dp)
            .semantics {
                // Unlike the number composables, this sets a content description instead of
                // semantic text, since the symbol has no character value.
                contentDescription = "金额大写"
                set(AppleGlyphFontSize, 13f)
                set(AppleGlyphFontWeight, "regular")
                set(AppleGlyphResourceName, glyph.resourceName)
            }
    ) {
        // Centers the padded drawable in the advance box instead of using a fixed -2 dp offset:
        // (21 - 17) / 2 gives 2 dp horizontally, and (17 - 12.333333) / 2 gives about 2.33 dp
        // vertically, both converted to pixels.
        val x = (size.width - glyph.paddedWidth.dp.toPx()) / 2f
        val y = (size.height - glyph.paddedHeight.dp.toPx()) / 2f
        translate(left = x, top = y) {
            with(painter) {
                draw(
                    Size(glyph.paddedWidth.dp.toPx(), glyph.paddedHeight.dp.toPx()),
                    colorFilter = ColorFilter.tint(color)
                )
            }
        }
    }
}
