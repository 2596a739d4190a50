/*
 * Draws keyboard labels and settings icons from a fixed table of prerendered vector drawables, and
 * falls back to Material rendering when the table has no match. AppleKeyGlyph first tries two
 * native glyph helpers, then searches the table for a text entry with the same value, weight and
 * point size. It returns whether anything was drawn, so callers can render their own fallback.
 * AppleIcon turns a Material ImageVector's short name into a symbol name through symbolNames,
 * finds that symbol in the same table and draws it centred on a 24 dp canvas. Both lookups scan
 * the list in order and take the first match.
 */
package com.sellatro.app.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.sellatro.app.R

import kotlin.math.abs
import kotlin.math.min

/**
 * Returns true once something has been emitted and false when nothing was, in which case the
 * caller must draw the label itself. Point sizes select table entries: 22 matches single letters,
 * 19.5 the letter groups, 10 the digits, and 15 or 16 the key labels. A value at an unlisted size
 * such as 18 therefore misses the table.
 */
@Composable
fun AppleKeyGlyph(
    value: String,
    points: Float,
    color: Color,
    modifier: Modifier = Modifier,
    weight: String = "regular",
): Boolean {
    // A helper that reports true has already emitted its content, so neither the second helper nor
    // the table is consulted.
    if (AppleNativeLetterGlyph(value, points, weight, color, modifier)) return true
    // At exactly 10 points the native number helper is skipped. Every digit entry in the table
    // sits at 10 points, so a call like ("7", 10f) falls through to the drawable at 10 × 16 dp,
    // unless the letter helper has already claimed it.
    if (points != 10f && AppleNativeNumberGlyph(value, points, weight, color, modifier)) return true
    // Kind, value and weight must match exactly, while points allow 0.01 of float error, so 16.005
    // still finds a 16-point entry. One 16-point value appears three times: once with the default
    // weight and once each with medium and semibold. The weight argument picks among them.
    val glyph = appleGlyphs.firstOrNull {
        it.kind == "text" && it.value == value && it.weight == weight && abs(it.points - points) < 0.01f
    } ?: return false
    // Width and height come straight from the entry as dp, so an A draws at 19 × 31 dp. The image
    // carries no content description; the semantics block exposes the value as text instead.
    Image(
        painter = painterResource(glyph.resource),
        contentDescription = null,
        modifier = modifier
            .size(glyph.width.dp, glyph.height.dp)
            .semantics { text = AnnotatedString(value) },
        colorFilter = ColorFilter.tint(color),
    )
    return true
}

/**
 * Falls back to the Material Icon with the same arguments when the vector's name has no symbol
 * mapping or the mapped symbol has no table entry. The caller therefore gets either a table glyph
 * or the standard icon.
 */
@Composable
fun AppleIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // Only the part after the last dot is looked up, so vectors named Filled.Settings and
    // Outlined.Settings both map to gearshape. A name with no dot is used whole.
    val symbol = symbolNames[imageVector.name.substringAfterLast('.')] ?: return Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
    // Symbol entries are matched on value alone; their points field is not checked.
    val glyph = appleGlyphs.firstOrNull {
        it.kind == "sf-symbol" && it.value == symbol
    } ?: return Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
    // The painter is obtained during composition, outside the draw lambda, because painterResource
    // is a composable call and cannot run inside DrawScope.
    val painter = painterResource(glyph.resource)
    // The canvas requests 24 dp and exposes only the caller's description. The glyph inside is
    // sized from its table metrics, not fitted to the canvas's own aspect.
    Canvas(
        modifier = modifier
            .size(24.dp)
            .semantics {
                // A null description leaves the node without one, so the icon is treated as
                // decorative, as Icon does for null.
                if (contentDescription != null) this.contentDescription = contentDescription
            },
    ) {
        // Glyph metrics are given for a 17-point symbol; scale them to the canvas.
        val pxPerPoint = min(
            size.width / density,
            size.height / density,
        ) / 17f
        // Dividing canvas pixels by density gives dp, so pxPerPoint is really dp per point; for a
        // 24 × 24 dp canvas it is 24/17 ≈ 1.41. Multiplying the glyph's pixel size by it gives
        // gearshape about 25 × 1.41 ≈ 35.3 dp of width and 24 × 1.41 ≈ 33.9 dp of height,
        // expressed in pixels.
        val width = glyph.width.dp.toPx() * pxPerPoint
        val height = glyph.height.dp.toPx() * pxPerPoint
        // When the scaled glyph is wider or taller than the canvas, these offsets go negative. For
        // gearshape, left = (24 − 35.3) / 2 ≈ −5.6 dp, so the glyph stays centred and extends
        // equally beyond both edges.
        val left = (size.width - width) / 2f
        val top = (size.height - height) / 2f
        // The painter draws from its own origin, so translate moves that origin to the centred
        // top-left corner before drawing.
        translate(left = left, top = top) {
            with(painter) {
                // Size is passed explicitly so the painter stretches to the scaled metrics rather
                // than its intrinsic size. The tint filter recolours the glyph's opaque pixels
                // with the given colour.
                draw(
                    size = Size(width, height),
                    colorFilter = ColorFilter.tint(tint),
                )
            }
        }
    }
}

/**
 * A painter carries no name to map, so this overload does no table lookup and always draws the
 * Material Icon. It keeps the same call shape as the vector overload.
 */
@Composable
fun AppleIcon(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = Icon(
    painter = painter,
    contentDescription = contentDescription,
    modifier = modifier,
    tint = tint,
)

/**
 * Keys are the short names AppleIcon extracts from vectors. Values must equal an sf-symbol entry's
 * value in appleGlyphs exactly, or the icon falls back to Material. Mic and MicNone share the mic
 * symbol, so both render the same drawable.
 */
private val symbolNames = mapOf(
    "Settings" to "gearshape",
    "Science" to "flask",
    "Devices" to "laptopcomputer.and.iphone",
    "BarChart" to "chart.bar",
    "AccountBalanceWallet" to "wallet.pass",
    "Info" to "info.circle",
    "GraphicEq" to "waveform",
    "Keyboard" to "keyboard",
    "PostAdd" to "text.badge.plus",
    "PanTool" to "hand.raised",
    "CloudQueue" to "icloud",
    "Language" to "globe",
    "Security" to "lock.shield",
    "AutoAwesome" to "sparkles",
    "TouchApp" to "hand.point.up.left",
    "Home" to "house",
    "History" to "clock.arrow.circlepath",
    "MenuBook" to "book.closed",
    "AccountCircle" to "person.crop.circle",
    "MicOff" to "mic.slash",
    "ChevronRight" to "chevron.right",
    "Mic" to "mic",
    "MicNone" to "mic",
    "Backspace" to "delete.left",
    "EmojiEmotions" to "face.smiling",
    "ContentPaste" to "doc.on.clipboard",
    "KeyboardDoubleArrowDown" to "rectangle.compress.vertical",
    "ArrowBack" to "arrow.left",
)

/**
 * Entries read positionally as kind, value, point size, drawable, width and height, with an
 * optional weight last. Lookups take the first match, so adding an entry with the same kind,
 * value, weight and points as an existing one changes nothing. Text sizes are used as dp directly,
 * while sf-symbol sizes are 17-point metrics that AppleIcon rescales. Removing an entry only
 * causes a fallback, never an error.
 */
private val appleGlyphs = listOf(
    Glyph("text", "A", 22f, R.drawable.apple_glyph_000, 19f, 31f),
    Glyph("text", "B", 22f, R.drawable.apple_glyph_001, 18f, 31f),
    Glyph("text", "C", 22f, R.drawable.apple_glyph_002, 20f, 31f),
    Glyph("text", "D", 22f, R.drawable.apple_glyph_003, 20f, 31f),
    Glyph("text", "E", 22f, R.drawable.apple_glyph_004, 17f, 31f),
    Glyph("text", "F", 22f, R.drawable.apple_glyph_005, 16f, 31f),
    Glyph("text", "G", 22f, R.drawable.apple_glyph_006, 20f, 31f),
    Glyph("text", "H", 22f, R.drawable.apple_glyph_007, 20f, 31f),
    Glyph("text", "I", 22f, R.drawable.apple_glyph_008, 10f, 31f),
    Glyph("text", "J", 22f, R.drawable.apple_glyph_009, 16f, 31f),
    Glyph("text", "K", 22f, R.drawable.apple_glyph_010, 18f, 31f),
    Glyph("text", "L", 22f, R.drawable.apple_glyph_011, 16f, 31f),
    Glyph("text", "M", 22f, R.drawable.apple_glyph_012, 23f, 31f),
    Glyph("text", "N", 22f, R.drawable.apple_glyph_013, 20f, 31f),
    Glyph("text", "O", 22f, R.drawable.apple_glyph_014, 21f, 31f),
    Glyph("text", "P", 22f, R.drawable.apple_glyph_015, 18f, 31f),
    Glyph("text", "Q", 22f, R.drawable.apple_glyph_016, 21f, 31f),
    Glyph("text", "R", 22f, R.drawable.apple_glyph_017, 18f, 31f),
    Glyph("text", "S", 22f, R.drawable.apple_glyph_018, 18f, 31f),
    Glyph("text", "T", 22f, R.drawable.apple_glyph_019, 18f, 31f),
    Glyph("text", "U", 22f, R.drawable.apple_glyph_020, 20f, 31f),
    Glyph("text", "V", 22f, R.drawable.apple_glyph_021, 19f, 31f),
    Glyph("text", "W", 22f, R.drawable.apple_glyph_022, 25f, 31f),
    Glyph("text", "X", 22f, R.drawable.apple_glyph_023, 19f, 31f),
    Glyph("text", "Y", 22f, R.drawable.apple_glyph_024, 18f, 31f),
    Glyph("text", "Z", 22f, R.drawable.apple_glyph_025, 18f, 31f),
    Glyph("text", "a", 22f, R.drawable.apple_glyph_026, 16f, 31f),
    Glyph("text", "b", 22f, R.drawable.apple_glyph_027, 17f, 31f),
    Glyph("text", "c", 22f, R.drawable.apple_glyph_028, 16f, 31f),
    Glyph("text", "d", 22f, R.drawable.apple_glyph_029, 17f, 31f),
    Glyph("text", "e", 22f, R.drawable.apple_glyph_030, 16f, 31f),
    Glyph("text", "f", 22f, R.drawable.apple_glyph_031, 12f, 31f),
    Glyph("text", "g", 22f, R.drawable.apple_glyph_032, 17f, 31f),
    Glyph("text", "h", 22f, R.drawable.apple_glyph_033, 17f, 31f),
    Glyph("text", "i", 22f, R.drawable.apple_glyph_034, 9f, 31f),
    Glyph("text", "j", 22f, R.drawable.apple_glyph_035, 9f, 31f),
    Glyph("text", "k", 22f, R.drawable.apple_glyph_036, 16f, 31f),
    Glyph("text", "l", 22f, R.drawable.apple_glyph_037, 9f, 31f),
    Glyph("text", "m", 22f, R.drawable.apple_glyph_038, 23f, 31f),
    Glyph("text", "n", 22f, R.drawable.apple_glyph_039, 16f, 31f),
    Glyph("text", "o", 22f, R.drawable.apple_glyph_040, 17f, 31f),
    Glyph("text", "p", 22f, R.drawable.apple_glyph_041, 17f, 31f),
    Glyph("text", "q", 22f, R.drawable.apple_glyph_042, 17f, 31f),
    Glyph("text", "r", 22f, R.drawable.apple_glyph_043, 12f, 31f),
    Glyph("text", "s", 22f, R.drawable.apple_glyph_044, 15f, 31f),
    Glyph("text", "t", 22f, R.drawable.apple_glyph_045, 12f, 31f),
    Glyph("text", "u", 22f, R.drawable.apple_glyph_046, 16f, 31f),
    Glyph("text", "v", 22f, R.drawable.apple_glyph_047, 15f, 31f),
    Glyph("text", "w", 22f, R.drawable.apple_glyph_048, 21f, 31f),
    Glyph("text", "x", 22f, R.drawable.apple_glyph_049, 15f, 31f),
    Glyph("text", "y", 22f, R.drawable.apple_glyph_050, 16f, 31f),
    Glyph("text", "z", 22f, R.drawable.apple_glyph_051, 15f, 31f),
    Glyph("text", "ABC", 19.5f, R.drawable.apple_glyph_052, 43f, 28f),
    Glyph("text", "DEF", 19.5f, R.drawable.apple_glyph_053, 40f, 28f),
    Glyph("text", "GHI", 19.5f, R.drawable.apple_glyph_054, 37f, 28f),
    Glyph("text", "JKL", 19.5f, R.drawable.apple_glyph_055, 37f, 28f),
    Glyph("text", "MNO", 19.5f, R.drawable.apple_glyph_056, 49f, 28f),
    Glyph("text", "PQRS", 19.5f, R.drawable.apple_glyph_057, 55f, 28f),
    Glyph("text", "TUV", 19.5f, R.drawable.apple_glyph_058, 43f, 28f),
    Glyph("text", "WXYZ", 19.5f, R.drawable.apple_glyph_059, 60f, 28f),
    Glyph("text", "0", 10f, R.drawable.apple_glyph_060, 11f, 16f),
    Glyph("text", "1", 10f, R.drawable.apple_glyph_061, 9f, 16f),
    Glyph("text", "2", 10f, R.drawable.apple_glyph_062, 11f, 16f),
    Glyph("text", "3", 10f, R.drawable.apple_glyph_063, 11f, 16f),
    Glyph("text", "4", 10f, R.drawable.apple_glyph_064, 11f, 16f),
    Glyph("text", "5", 10f, R.drawable.apple_glyph_065, 11f, 16f),
    Glyph("text", "6", 10f, R.drawable.apple_glyph_066, 11f, 16f),
    Glyph("text", "7", 10f, R.drawable.apple_glyph_067, 10f, 16f),
    Glyph("text", "8", 10f, R.drawable.apple_glyph_068, 11f, 16f),
    Glyph("text", "9", 10f, R.drawable.apple_glyph_069, 11f, 16f),
    Glyph("text", "符号", 15f, R.drawable.apple_glyph_070, 34f, 22f),
    Glyph("text", "符号", 16f, R.drawable.apple_glyph_071, 36f, 24f),
    Glyph("text", "换行", 15f, R.drawable.apple_glyph_072, 34f, 22f),
    Glyph("text", "换行", 16f, R.drawable.apple_glyph_073, 36f, 24f),
    Glyph("text", "发送", 15f, R.drawable.apple_glyph_074, 34f, 22f),
    Glyph("text", "发送", 16f, R.drawable.apple_glyph_075, 36f, 24f),
    Glyph("text", "123", 15f, R.drawable.apple_glyph_076, 29f, 22f),
    Glyph("text", "123", 16f, R.drawable.apple_glyph_077, 31f, 24f),
    Glyph("text", "EN", 15f, R.drawable.apple_glyph_078, 24f, 22f),
    Glyph("text", "EN", 16f, R.drawable.apple_glyph_079, 25f, 24f),
    Glyph("text", "拼", 15f, R.drawable.apple_glyph_080, 19f, 22f),
    Glyph("text", "拼", 16f, R.drawable.apple_glyph_081, 20f, 24f),
    Glyph("text", "空格", 15f, R.drawable.apple_glyph_082, 34f, 22f),
    Glyph("text", "空格", 16f, R.drawable.apple_glyph_083, 36f, 24f),
    Glyph("text", ".?！", 15f, R.drawable.apple_glyph_084, 24f, 22f),
    Glyph("text", ".?！", 16f, R.drawable.apple_glyph_085, 25f, 24f),
    Glyph("text", "发送", 16f, R.drawable.apple_glyph_086, 36f, 24f, "medium"),
    Glyph("text", "发送", 16f, R.drawable.apple_glyph_087, 36f, 24f, "semibold"),
    Glyph("sf-symbol", "gearshape", 17f, R.drawable.apple_glyph_088, 25f, 24f),
    Glyph("sf-symbol", "flask", 17f, R.drawable.apple_glyph_089, 23f, 24f),
    Glyph("sf-symbol", "laptopcomputer.and.iphone", 17f, R.drawable.apple_glyph_090, 33f, 22f),
    Glyph("sf-symbol", "chart.bar", 17f, R.drawable.apple_glyph_091, 30f, 22f),
    Glyph("sf-symbol", "wallet.pass", 17f, R.drawable.apple_glyph_092, 22f, 24f),
    Glyph("sf-symbol", "info.circle", 17f, R.drawable.apple_glyph_093, 24f, 23f),
    Glyph("sf-symbol", "waveform", 17f, R.drawable.apple_glyph_094, 24f, 24f),
    Glyph("sf-symbol", "keyboard", 17f, R.drawable.apple_glyph_095, 29f, 20f),
    Glyph("sf-symbol", "text.badge.plus", 17f, R.drawable.apple_glyph_096, 25f, 22f),
    Glyph("sf-symbol", "hand.raised", 17f, R.drawable.apple_glyph_097, 25f, 25f),
    Glyph("sf-symbol", "icloud", 17f, R.drawable.apple_glyph_098, 28f, 21f),
    Glyph("sf-symbol", "globe", 17f, R.drawable.apple_glyph_099, 24f, 23f),
    Glyph("sf-symbol", "lock.shield", 17f, R.drawable.apple_glyph_100, 22f, 23f),
    Glyph("sf-symbol", "sparkles", 17f, R.drawable.apple_glyph_101, 23f, 25f),
    Glyph("sf-symbol", "hand.point.up.left", 17f, R.drawable.apple_glyph_102, 22f, 23f),
    Glyph("sf-symbol", "house", 17f, R.drawable.apple_glyph_103, 28f, 24f),
    Glyph("sf-symbol", "clock.arrow.circlepath", 17f, R.drawable.apple_glyph_104, 25f, 23f),
    Glyph("sf-symbol", "book.closed", 17f, R.drawable.apple_glyph_105, 22f, 24f),
    Glyph("sf-symbol", "person.crop.circle", 17f, R.drawable.apple_glyph_106, 24f, 23f),
    Glyph("sf-symbol", "mic.slash", 17f, R.drawable.apple_glyph_107, 21f, 24f),
    Glyph("sf-symbol", "chevron.right", 17f, R.drawable.apple_glyph_108, 17f, 21f),
    Glyph("sf-symbol", "mic", 17f, R.drawable.apple_glyph_109, 21f, 24f),
    Glyph("sf-symbol", "arrow.up", 17f, R.drawable.apple_glyph_110, 21f, 22f),
    Glyph("sf-symbol", "delete.left", 17f, R.drawable.apple_glyph_111, 26f, 22f),
    Glyph("sf-symbol", "face.smiling", 17f, R.drawable.apple_glyph_112, 24f, 23f),
    Glyph("sf-symbol", "doc.on.clipboard", 17f, R.drawable.apple_glyph_113, 25f, 27f),
    Glyph("sf-symbol", "rectangle.compress.vertical", 17f, R.drawable.apple_glyph_114, 26f, 27f),
    Glyph("sf-symbol", "hand.point.left", 17f, R.drawable.apple_glyph_115, 26f, 21f),
    Glyph("sf-symbol", "hand.point.right", 17f, R.drawable.apple_glyph_116, 26f, 21f),
    Glyph("sf-symbol", "arrow.left", 17f, R.drawable.apple_glyph_117, 24f, 19f),
)
