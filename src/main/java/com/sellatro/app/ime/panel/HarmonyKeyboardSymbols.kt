/*
 * Renders keyboard key icons (shift, globe, microphone, delete) as single characters from the
 * bundled harmony_symbols font, drawn through HarmonyKeyText. Each glyph uses one point value for
 * its box size in dp, its font size in sp and its line height, so the character fills a square
 * box. Shift, mic and delete put their spoken description on an outer Box and mark the inner text
 * invisibleToUser, so a screen reader announces the key once. Test tags let UI tests find each
 * part.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.R
import com.sellatro.app.ui.theme.HarmonyKeyText
import kotlin.math.max

/**
 * Loaded once at file level and shared by every glyph below.
 */
private val harmonySymbols = FontFamily(Font(R.font.harmony_symbols))

/**
 * Character.toChars yields a surrogate pair for code points above 0xFFFF, like those used here, so
 * the result is a two-char string.
 */
private fun symbol(codePoint: Int): String = String(Character.toChars(codePoint))

@Composable
fun HarmonyShiftGlyph(locked: Boolean, keyH: Int, color: Color, picturePoints: Float? = null, modifier: Modifier = Modifier) {
    // Without an explicit size the glyph takes 60% of the key height, e.g. keyH 50 gives 30
    // points.
    val points = picturePoints ?: keyH * .6f
    // The state description follows locked, so accessibility reports caps lock separately from the
    // fixed key name.
    Box(modifier = modifier.size(points.dp).semantics { contentDescription = "上档"; stateDescription = if (locked) "大写锁定" else "小写" }.testTag("harmony-shift-glyph"), contentAlignment = Alignment.Center) {
        // Locked Caps draws the up-arrow at 0.86× its ordinary size.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val symbolPoints = if (locked) points * .86f else points
            HarmonyKeyText(
                if (locked) symbol(0xF0239) else symbol(0xF023D),
                Modifier.size(symbolPoints.dp).testTag("harmony-shift-symbol").semantics { invisibleToUser() },
                color,
                symbolPoints.sp,
                null,
                FontWeight.Normal,
                harmonySymbols,
                lineHeight = symbolPoints.sp,
            )
            // Only the locked state draws a bar under the arrow; at 30 points it sits 0.6 dp
            // below, 15 dp wide and 2.55 dp thick, and max keeps it 1.5 dp thick below about 17.6
            // points.
            if (locked) {
                Spacer(Modifier.height((points * .02f).dp))
                Box(Modifier.size(width = (points * .5f).dp, height = max(1.5f, points * .085f).dp).background(color, RoundedCornerShape((points * .05f).dp)).testTag("harmony-shift-lock-line"))
            }
        }
    }
}

@Composable
fun HarmonyGlobeGlyph(color: Color) {
    // Fixed at 22 points, so unlike the other glyphs it does not scale with key height.
    HarmonyKeyText(
        symbol(0xF040A),
        Modifier.size(22.dp).testTag("picture-footer-globe").semantics { invisibleToUser() },
        color,
        22.sp,
        null,
        FontWeight.Normal,
        harmonySymbols,
        lineHeight = 22.sp,
    )
}

@Composable
fun HarmonyMicGlyph(color: Color, points: Float) {
    Box(Modifier.size(points.dp).semantics { contentDescription = "说话" }, contentAlignment = Alignment.Center) {
        HarmonyKeyText(
            symbol(0xF0006),
            Modifier.size(points.dp).testTag("harmony-mic-symbol").semantics { invisibleToUser() },
            color,
            points.sp,
            null,
            FontWeight.Normal,
            harmonySymbols,
            lineHeight = points.sp,
        )
    }
}

@Composable
fun HarmonyDeleteGlyph(color: Color, points: Float = 25f) {
    Box(Modifier.size(points.dp).semantics { contentDescription = "删除" }, contentAlignment = Alignment.Center) {
        HarmonyKeyText(
            symbol(0xF00DD),
            Modifier.size(points.dp).testTag("harmony-t9-delete-symbol").semantics { invisibleToUser() },
            color,
            points.sp,
            null,
            FontWeight.Normal,
            harmonySymbols,
            lineHeight = points.sp,
        )
    }
}
