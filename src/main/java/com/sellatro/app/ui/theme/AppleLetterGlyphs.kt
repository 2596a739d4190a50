/*
 * Draws letters and a shift symbol from a fixed table of pre-rendered drawable resources rather
 * than from a font, tinting each image to the requested color. A caller asks
 * AppleNativeLetterGlyph for a character at a given point size and weight. It searches
 * letterGlyphs for an exact match and draws that entry's image at the table's fixed dp size. Its
 * Boolean result tells the caller whether anything was drawn, so on false the caller can render
 * the character some other way. AppleNativeShiftGlyph draws the one shift entry. Both attach the
 * same three custom semantics properties, so the chosen entry's size, weight and resource name can
 * be read back from the semantics tree.
 */
package com.sellatro.app.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.sellatro.app.R

/**
 * Custom semantics keys set on every drawn glyph. They carry no accessibility meaning of their own
 * and only describe which table entry was chosen, so code that reads the semantics tree can check
 * the point size, weight and resource name without comparing pixels.
 */
val AppleGlyphFontSize = SemanticsPropertyKey<Float>("AppleGlyphFontSize")
/**
 * Holds the weight string exactly as written in the table, such as "regular" or "medium"; it is
 * not converted to a FontWeight.
 */
val AppleGlyphFontWeight = SemanticsPropertyKey<String>("AppleGlyphFontWeight")
/**
 * Holds the drawable's name as a string beside the integer R.drawable id, so a check on the
 * semantics tree can name the drawable directly.
 */
val AppleGlyphResourceName = SemanticsPropertyKey<String>("AppleGlyphResourceName")

/**
 * Lookup table searched in order by kind, value, points and weight. It holds uppercase letters at
 * 32 points "regular", uppercase at 24 points "medium", lowercase at 24 points "medium", and one
 * "sf-symbol" entry for shift. There are no lowercase glyphs at 32 points, so such a request finds
 * nothing. Q and q sit near the top instead of in alphabetical place, which does not matter
 * because matching is by field, not by index. The last two numbers are the drawn width and height
 * in dp: a 32-point "I" is 12 by 43, and "W" is 34 by 43.
 */
private val letterGlyphs = listOf(
    LetterGlyph("sf-symbol", "shift", 18.0f, "regular", R.drawable.apple_letter_glyph_000, "apple_letter_glyph_000", 27.0f, 23.0f),
    LetterGlyph("text", "Q", 32.0f, "regular", R.drawable.apple_letter_glyph_001, "apple_letter_glyph_001", 28.0f, 43.0f),
    LetterGlyph("text", "Q", 24.0f, "medium", R.drawable.apple_letter_glyph_002, "apple_letter_glyph_002", 22.0f, 33.0f),
    LetterGlyph("text", "q", 24.0f, "medium", R.drawable.apple_letter_glyph_003, "apple_letter_glyph_003", 18.0f, 33.0f),
    LetterGlyph("text", "A", 32.0f, "regular", R.drawable.apple_letter_glyph_004, "apple_letter_glyph_004", 25.0f, 43.0f),
    LetterGlyph("text", "B", 32.0f, "regular", R.drawable.apple_letter_glyph_005, "apple_letter_glyph_005", 24.0f, 43.0f),
    LetterGlyph("text", "C", 32.0f, "regular", R.drawable.apple_letter_glyph_006, "apple_letter_glyph_006", 27.0f, 43.0f),
    LetterGlyph("text", "D", 32.0f, "regular", R.drawable.apple_letter_glyph_007, "apple_letter_glyph_007", 27.0f, 43.0f),
    LetterGlyph("text", "E", 32.0f, "regular", R.drawable.apple_letter_glyph_008, "apple_letter_glyph_008", 23.0f, 43.0f),
    LetterGlyph("text", "F", 32.0f, "regular", R.drawable.apple_letter_glyph_009, "apple_letter_glyph_009", 22.0f, 43.0f),
    LetterGlyph("text", "G", 32.0f, "regular", R.drawable.apple_letter_glyph_010, "apple_letter_glyph_010", 28.0f, 43.0f),
    LetterGlyph("text", "H", 32.0f, "regular", R.drawable.apple_letter_glyph_011, "apple_letter_glyph_011", 27.0f, 43.0f),
    LetterGlyph("text", "I", 32.0f, "regular", R.drawable.apple_letter_glyph_012, "apple_letter_glyph_012", 12.0f, 43.0f),
    LetterGlyph("text", "J", 32.0f, "regular", R.drawable.apple_letter_glyph_013, "apple_letter_glyph_013", 21.0f, 43.0f),
    LetterGlyph("text", "K", 32.0f, "regular", R.drawable.apple_letter_glyph_014, "apple_letter_glyph_014", 24.0f, 43.0f),
    LetterGlyph("text", "L", 32.0f, "regular", R.drawable.apple_letter_glyph_015, "apple_letter_glyph_015", 22.0f, 43.0f),
    LetterGlyph("text", "M", 32.0f, "regular", R.drawable.apple_letter_glyph_016, "apple_letter_glyph_016", 31.0f, 43.0f),
    LetterGlyph("text", "N", 32.0f, "regular", R.drawable.apple_letter_glyph_017, "apple_letter_glyph_017", 27.0f, 43.0f),
    LetterGlyph("text", "O", 32.0f, "regular", R.drawable.apple_letter_glyph_018, "apple_letter_glyph_018", 28.0f, 43.0f),
    LetterGlyph("text", "P", 32.0f, "regular", R.drawable.apple_letter_glyph_019, "apple_letter_glyph_019", 23.0f, 43.0f),
    LetterGlyph("text", "R", 32.0f, "regular", R.drawable.apple_letter_glyph_020, "apple_letter_glyph_020", 24.0f, 43.0f),
    LetterGlyph("text", "S", 32.0f, "regular", R.drawable.apple_letter_glyph_021, "apple_letter_glyph_021", 24.0f, 43.0f),
    LetterGlyph("text", "T", 32.0f, "regular", R.drawable.apple_letter_glyph_022, "apple_letter_glyph_022", 23.0f, 43.0f),
    LetterGlyph("text", "U", 32.0f, "regular", R.drawable.apple_letter_glyph_023, "apple_letter_glyph_023", 27.0f, 43.0f),
    LetterGlyph("text", "V", 32.0f, "regular", R.drawable.apple_letter_glyph_024, "apple_letter_glyph_024", 25.0f, 43.0f),
    LetterGlyph("text", "W", 32.0f, "regular", R.drawable.apple_letter_glyph_025, "apple_letter_glyph_025", 34.0f, 43.0f),
    LetterGlyph("text", "X", 32.0f, "regular", R.drawable.apple_letter_glyph_026, "apple_letter_glyph_026", 25.0f, 43.0f),
    LetterGlyph("text", "Y", 32.0f, "regular", R.drawable.apple_letter_glyph_027, "apple_letter_glyph_027", 24.0f, 43.0f),
    LetterGlyph("text", "Z", 32.0f, "regular", R.drawable.apple_letter_glyph_028, "apple_letter_glyph_028", 25.0f, 43.0f),
    LetterGlyph("text", "A", 24.0f, "medium", R.drawable.apple_letter_glyph_029, "apple_letter_glyph_029", 20.0f, 33.0f),
    LetterGlyph("text", "B", 24.0f, "medium", R.drawable.apple_letter_glyph_030, "apple_letter_glyph_030", 20.0f, 33.0f),
    LetterGlyph("text", "C", 24.0f, "medium", R.drawable.apple_letter_glyph_031, "apple_letter_glyph_031", 21.0f, 33.0f),
    LetterGlyph("text", "D", 24.0f, "medium", R.drawable.apple_letter_glyph_032, "apple_letter_glyph_032", 21.0f, 33.0f),
    LetterGlyph("text", "E", 24.0f, "medium", R.drawable.apple_letter_glyph_033, "apple_letter_glyph_033", 18.0f, 33.0f),
    LetterGlyph("text", "F", 24.0f, "medium", R.drawable.apple_letter_glyph_034, "apple_letter_glyph_034", 18.0f, 33.0f),
    LetterGlyph("text", "G", 24.0f, "medium", R.drawable.apple_letter_glyph_035, "apple_letter_glyph_035", 22.0f, 33.0f),
    LetterGlyph("text", "H", 24.0f, "medium", R.drawable.apple_letter_glyph_036, "apple_letter_glyph_036", 22.0f, 33.0f),
    LetterGlyph("text", "I", 24.0f, "medium", R.drawable.apple_letter_glyph_037, "apple_letter_glyph_037", 11.0f, 33.0f),
    LetterGlyph("text", "J", 24.0f, "medium", R.drawable.apple_letter_glyph_038, "apple_letter_glyph_038", 17.0f, 33.0f),
    LetterGlyph("text", "K", 24.0f, "medium", R.drawable.apple_letter_glyph_039, "apple_letter_glyph_039", 20.0f, 33.0f),
    LetterGlyph("text", "L", 24.0f, "medium", R.drawable.apple_letter_glyph_040, "apple_letter_glyph_040", 18.0f, 33.0f),
    LetterGlyph("text", "M", 24.0f, "medium", R.drawable.apple_letter_glyph_041, "apple_letter_glyph_041", 25.0f, 33.0f),
    LetterGlyph("text", "N", 24.0f, "medium", R.drawable.apple_letter_glyph_042, "apple_letter_glyph_042", 22.0f, 33.0f),
    LetterGlyph("text", "O", 24.0f, "medium", R.drawable.apple_letter_glyph_043, "apple_letter_glyph_043", 22.0f, 33.0f),
    LetterGlyph("text", "P", 24.0f, "medium", R.drawable.apple_letter_glyph_044, "apple_letter_glyph_044", 19.0f, 33.0f),
    LetterGlyph("text", "R", 24.0f, "medium", R.drawable.apple_letter_glyph_045, "apple_letter_glyph_045", 20.0f, 33.0f),
    LetterGlyph("text", "S", 24.0f, "medium", R.drawable.apple_letter_glyph_046, "apple_letter_glyph_046", 19.0f, 33.0f),
    LetterGlyph("text", "T", 24.0f, "medium", R.drawable.apple_letter_glyph_047, "apple_letter_glyph_047", 19.0f, 33.0f),
    LetterGlyph("text", "U", 24.0f, "medium", R.drawable.apple_letter_glyph_048, "apple_letter_glyph_048", 22.0f, 33.0f),
    LetterGlyph("text", "V", 24.0f, "medium", R.drawable.apple_letter_glyph_049, "apple_letter_glyph_049", 20.0f, 33.0f),
    LetterGlyph("text", "W", 24.0f, "medium", R.drawable.apple_letter_glyph_050, "apple_letter_glyph_050", 27.0f, 33.0f),
    LetterGlyph("text", "X", 24.0f, "medium", R.drawable.apple_letter_glyph_051, "apple_letter_glyph_051", 20.0f, 33.0f),
    LetterGlyph("text", "Y", 24.0f, "medium", R.drawable.apple_letter_glyph_052, "apple_letter_glyph_052", 20.0f, 33.0f),
    LetterGlyph("text", "Z", 24.0f, "medium", R.drawable.apple_letter_glyph_053, "apple_letter_glyph_053", 20.0f, 33.0f),
    LetterGlyph("text", "a", 24.0f, "medium", R.drawable.apple_letter_glyph_054, "apple_letter_glyph_054", 17.0f, 33.0f),
    LetterGlyph("text", "b", 24.0f, "medium", R.drawable.apple_letter_glyph_055, "apple_letter_glyph_055", 18.0f, 33.0f),
    LetterGlyph("text", "c", 24.0f, "medium", R.drawable.apple_letter_glyph_056, "apple_letter_glyph_056", 17.0f, 33.0f),
    LetterGlyph("text", "d", 24.0f, "medium", R.drawable.apple_letter_glyph_057, "apple_letter_glyph_057", 18.0f, 33.0f),
    LetterGlyph("text", "e", 24.0f, "medium", R.drawable.apple_letter_glyph_058, "apple_letter_glyph_058", 17.0f, 33.0f),
    LetterGlyph("text", "f", 24.0f, "medium", R.drawable.apple_letter_glyph_059, "apple_letter_glyph_059", 13.0f, 33.0f),
    LetterGlyph("text", "g", 24.0f, "medium", R.drawable.apple_letter_glyph_060, "apple_letter_glyph_060", 18.0f, 33.0f),
    LetterGlyph("text", "h", 24.0f, "medium", R.drawable.apple_letter_glyph_061, "apple_letter_glyph_061", 18.0f, 33.0f),
    LetterGlyph("text", "i", 24.0f, "medium", R.drawable.apple_letter_glyph_062, "apple_letter_glyph_062", 10.0f, 33.0f),
    LetterGlyph("text", "j", 24.0f, "medium", R.drawable.apple_letter_glyph_063, "apple_letter_glyph_063", 10.0f, 33.0f),
    LetterGlyph("text", "k", 24.0f, "medium", R.drawable.apple_letter_glyph_064, "apple_letter_glyph_064", 17.0f, 33.0f),
    LetterGlyph("text", "l", 24.0f, "medium", R.drawable.apple_letter_glyph_065, "apple_letter_glyph_065", 10.0f, 33.0f),
    LetterGlyph("text", "m", 24.0f, "medium", R.drawable.apple_letter_glyph_066, "apple_letter_glyph_066", 25.0f, 33.0f),
    LetterGlyph("text", "n", 24.0f, "medium", R.drawable.apple_letter_glyph_067, "apple_letter_glyph_067", 18.0f, 33.0f),
    LetterGlyph("text", "o", 24.0f, "medium", R.drawable.apple_letter_glyph_068, "apple_letter_glyph_068", 18.0f, 33.0f),
    LetterGlyph("text", "p", 24.0f, "medium", R.drawable.apple_letter_glyph_069, "apple_letter_glyph_069", 18.0f, 33.0f),
    LetterGlyph("text", "r", 24.0f, "medium", R.drawable.apple_letter_glyph_070, "apple_letter_glyph_070", 13.0f, 33.0f),
    LetterGlyph("text", "s", 24.0f, "medium", R.drawable.apple_letter_glyph_071, "apple_letter_glyph_071", 16.0f, 33.0f),
    LetterGlyph("text", "t", 24.0f, "medium", R.drawable.apple_letter_glyph_072, "apple_letter_glyph_072", 13.0f, 33.0f),
    LetterGlyph("text", "u", 24.0f, "medium", R.drawable.apple_letter_glyph_073, "apple_letter_glyph_073", 18.0f, 33.0f),
    LetterGlyph("text", "v", 24.0f, "medium", R.drawable.apple_letter_glyph_074, "apple_letter_glyph_074", 17.0f, 33.0f),
    LetterGlyph("text", "w", 24.0f, "medium", R.drawable.apple_letter_glyph_075, "apple_letter_glyph_075", 23.0f, 33.0f),
    LetterGlyph("text", "x", 24.0f, "medium", R.drawable.apple_letter_glyph_076, "apple_letter_glyph_076", 17.0f, 33.0f),
    LetterGlyph("text", "y", 24.0f, "medium", R.drawable.apple_letter_glyph_077, "apple_letter_glyph_077", 17.0f, 33.0f),
    LetterGlyph("text", "z", 24.0f, "medium", R.drawable.apple_letter_glyph_078, "apple_letter_glyph_078", 16.0f, 33.0f),
)

/** Draws the pre-rendered glyph for [value]; returns false when no glyph matches. */
@Composable
fun AppleNativeLetterGlyph(
    value: String,
    points: Float,
    weight: String,
    color: Color,
    modifier: Modifier = Modifier,
): Boolean {
    // Matching is exact. points is compared with == on Float, so 32.0f finds the large set but
    // 31.5f or 32.01f finds nothing, and value and weight are compared case-sensitively, so
    // "Regular" misses. Only "text" entries qualify, so asking for "shift" here returns false even
    // though the table holds a shift entry. No two entries share all four fields, so firstOrNull
    // never has to choose between duplicates.
    val match = letterGlyphs.firstOrNull {
        // Example: value "Q", points 24f, weight "medium" skips the shift entry on kind and the
        // 32-point Q on points, then stops at apple_letter_glyph_002, which is drawn 22 by 33 dp.
        it.kind == "text" && it.value == value && it.points == points && it.weight == weight
    } ?: return false
    // On a miss the function returns before this call, so nothing is composed and the caller must
    // draw its own fallback. contentDescription is null because the readable label comes from the
    // semantics text set below. The table size is appended to the caller's modifier rather than
    // replacing it. ColorFilter.tint uses SrcIn blending by default, so one single-color drawable
    // can be shown in any key color.
    Image(
        painter = painterResource(match.resource),
        contentDescription = null,
        modifier = modifier.size(match.width.dp, match.height.dp).semantics(mergeDescendants = false) {
            // Exposes the character as semantics text, so accessibility services and text-based
            // test finders see the letter even though an image is drawn. mergeDescendants = false
            // means this node does not absorb its children's semantics into itself.
            text = AnnotatedString(value)
            set(AppleGlyphFontSize, match.points)
            set(AppleGlyphFontWeight, match.weight)
            set(AppleGlyphResourceName, match.resourceName)
        },
        colorFilter = ColorFilter.tint(color),
    )
    // true tells the caller the glyph was drawn, so it should not draw a fallback for the same
    // character.
    return true
}

/**
 * Draws the shift symbol without a modifier parameter, so its size is the table's shift entry of
 * 27 by 23 dp and the caller can place it only through the parent layout.
 */
@Composable
fun AppleNativeShiftGlyph(color: Color) {
    // Unlike firstOrNull above, first throws NoSuchElementException if the table has no
    // "sf-symbol" entry with value "shift"; the table has one, at its head. Points and weight are
    // not matched here, so its 18-point "regular" values are only reported through semantics.
    val match = letterGlyphs.first { it.kind == "sf-symbol" && it.value == "shift" }
    Image(
        painter = painterResource(match.resource),
        contentDescription = null,
        modifier = Modifier.size(match.width.dp, match.height.dp).semantics(mergeDescendants = false) {
            // The shift key gets a fixed contentDescription instead of semantics text because
            // there is no character to expose. The string is written inline and not taken from
            // string resources, so it does not change with the device locale.
            contentDescription = "上档"
            set(AppleGlyphFontSize, match.points)
            set(AppleGlyphFontWeight, match.weight)
            set(AppleGlyphResourceName, match.resourceName)
        },
        colorFilter = ColorFilter.tint(color),
    )
}
