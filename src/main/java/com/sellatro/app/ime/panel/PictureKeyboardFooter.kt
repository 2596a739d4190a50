/*
 * Draws a full-width footer strip for the picture keyboard with two 32 dp tap targets at opposite
 * ends. The left one holds a globe glyph and calls onSwitchIme, and the right one holds a gear
 * drawn on a canvas and calls onSettings. In dark mode the colours come from the theme, and
 * otherwise they are fixed light greys. Both icons share one tint.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.sellatro.app.ime.KbTheme

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun PictureKeyboardFooter(
    theme: KbTheme,
    onSwitchIme: () -> Unit,
    onSettings: () -> Unit,
) {
    // In dark mode the tint is theme.sub; in light mode it is a fixed grey that ignores the theme.
    val iconTint = if (theme.dark) theme.sub else Color(0xFF5D5E60)
    // SpaceBetween pushes the two boxes to the ends, inside the 26.7 dp side padding.
    // Alignment.Bottom rests them on the bottom edge of the 40.33 dp row, which leaves about 8.3
    // dp above them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.333332f.dp)
            .background(if (theme.dark) theme.panelBg else Color(0xFFE3E4E6))
            .testTag("picture-keyboard-footer")
            .padding(horizontal = 26.7.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .semantics { contentDescription = "选择输入法" }
                .clickable(onClick = onSwitchIme),
            contentAlignment = Alignment.Center,
        ) {
            HarmonyGlobeGlyph(iconTint)
        }
        Box(
            modifier = Modifier
                .size(32.dp)
                .semantics { contentDescription = "键盘设置" }
                .clickable(onClick = onSettings),
            contentAlignment = Alignment.Center,
        ) {
            // Every radius scales with size.width. On this 22 dp canvas the outer radius is 8.5
            // dp, the inner radius is 2 dp, each dot's radius is about 1.33 dp and the dots sit on
            // a ring of about 9.83 dp.
            Canvas(modifier = Modifier.size(22.dp).testTag("picture-footer-settings")) {
                val cx = size.width / 2f
                val cy = size.height / 2f
                val teeth = 6
                // With six teeth the step is 2π/6, about 1.047 rad or 60°.
                val step = (PI * 2 / teeth).toFloat()
                val outer = size.width * 0.38636363f
                val inner = size.width * 0.09090909f
                val ink = iconTint
                // Closed six-lobed outline: each segment bends through a control point close to the centre
                val gear = Path()
                // The range 0..teeth is inclusive, so it makes seven points. Index 6 falls at 2π,
                // the same spot as index 0, so the last curve comes back to the start before
                // close().
                for (index in 0..teeth) {
                    val angle = step * index
                    val point = Offset(
                        cx + cos(angle) * outer,
                        cy + sin(angle) * outer,
                    )
                    if (index == 0) gear.moveTo(point.x, point.y)
                    else {
                        // Each control point sits at the angle halfway to the previous point but
                        // on the 2 dp inner radius. For index 1 the control is at 30° and the end
                        // point is at 60°, so the curve dips toward the centre.
                        val control = Offset(
                            cx + cos(angle - step / 2f) * inner,
                            cy + sin(angle - step / 2f) * inner,
                        )
                        gear.quadraticBezierTo(control.x, control.y, point.x, point.y)
                    }
                }
                gear.close()
                drawPath(
                    gear,
                    ink,
                    style = Stroke(width = inner, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
                // Small dots around the outline, starting at the top
                repeat(teeth) { index ->
                    val angle = step * index - PI.toFloat() / 2f
                    // The −π/2 shift puts the dots at −90°, −30°, 30° and so on. These angles fall
                    // halfway between the outline points at 0°, 60° and so on, so each dot sits
                    // just outside one of the dips.
                    drawCircle(
                        color = ink,
                        radius = size.width * 0.06060606f,
                        center = Offset(
                            cx + cos(angle) * size.width * 0.4469697f,
                            cy + sin(angle) * size.width * 0.4469697f,
                        ),
                    )
                }
            }
        }
    }
}
