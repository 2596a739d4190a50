/*
 * Maps a dark flag, a nine-key flag and an optional palette mode to a HarmonySurfaceSpec of
 * colors, and harmonySurface draws keys from such a spec. That modifier paints on the native
 * canvas with one remembered Paint: first a shadowed rounded fill, then the content, then an
 * optional 1dp border. LocalPictureKeyRadius can override the corner radius.
 */
package com.sellatro.app.ime.panel

import android.graphics.Paint
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp


/**
 * Converts theme state into the complete HarmonyOS keyboard surface.
 */
object HarmonyKeyboardSurface {
    fun resolve(
        dark: Boolean,
        nine: Boolean,
        mode: HarmonyPaletteMode? = null,
    ): HarmonySurfaceSpec {
        // An explicit mode wins. Otherwise the dark flag picks DARK or GREY, so any other mode is
        // reached only when passed in.
        val m = mode ?: if (dark) HarmonyPaletteMode.DARK else HarmonyPaletteMode.GREY
        val d = m == HarmonyPaletteMode.DARK
        val g = m == HarmonyPaletteMode.GREY
        // In light modes the nine flag is tested before grey, so the nine-key board gets the same
        // second and third colors in every light mode.
        return HarmonySurfaceSpec(
            m,
            nine,
            Color(if (d) 0xFF0C0F1C else 0xFFE3E5E9),
            Color(if (d) 0xFF1E2334 else if (nine) 0xFFFCFCFC else 0xFFFFFFFF),
            Color(if (d) 0xFF2A3146 else if (nine) 0xFFB6BAC1 else if (g) 0xFFACB0BA else 0xFFDDE1E9),
            Color(if (d) 0xFFFFFFFF else 0xFF16181D),
            Color(if (d) 0xFF8A90A6 else 0xFF8A8E98),
            Color(if (d) 0xFF4B6BFF else if (g) 0xFF1A1A1C else 0xFFCC785C),
            Color(if (d) 0xFF323A52 else if (g) 0xFFE7E9EF else 0xFFE1E5EF),
            Color(if (d) 0xFF252B40 else if (g) 0xFFE9EBEF else 0xFFF1DDD2),
        )
    }
}


/**
 * Null means no override, and the radius then falls back to 8dp on the nine-key board and 5dp
 * otherwise.
 */
val LocalPictureKeyRadius = compositionLocalOf<Float?> { null }

val LocalHarmonySurface = compositionLocalOf<HarmonySurfaceSpec?> { null }

/**
 * Draws a rounded key background with an optional shadow behind the content,
 * then an optional border on top of it.
 */
fun Modifier.harmonySurface(
    spec: HarmonySurfaceSpec,
    bg: Color,
    pressed: Boolean = false,
    role: HarmonySurfaceRole = HarmonySurfaceRole.KEY,
    borderOverride: Color? = null,
): Modifier = composed {
    // One Paint is kept per call site and changed on every draw. Style and shadow are set afresh
    // each pass because the border pass leaves the paint stroked and shadowless.
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    val pictureRadius = LocalPictureKeyRadius.current
    val drawBackground = remember(
        pressed,
        spec,
        bg,
        role,
        pictureRadius,
        paint,
        borderOverride,
    ) {
        { scope: ContentDrawScope ->
            val fill = if (pressed) spec.pressed(bg) else bg
            val radius = if (role == HarmonySurfaceRole.FLAT) {
                0f
            } else {
                scope.run { (pictureRadius ?: if (spec.nine) 8f else 5f).dp.toPx() }
            }
            paint.apply {
                style = Paint.Style.FILL
                color = fill.toArgb()
                // FLAT and READING surfaces cast no shadow. The layer must be cleared, since the
                // shared paint may still carry one from an earlier draw.
                if (role == HarmonySurfaceRole.FLAT || role == HarmonySurfaceRole.READING) {
                    clearShadowLayer()
                } else {
                    val shadowRadius = if (!spec.nine && pressed && role == HarmonySurfaceRole.SPACE) {
                        2f
                    } else {
                        spec.shadowRadius
                    }
                    // The shadow falls 1dp down in dark palettes and a third of a dp otherwise,
                    // for example 3px versus 1px at density 3.
                    val dy = scope.run { (if (spec.dark) 1f else 1f / 3f).dp.toPx() }
                    setShadowLayer(scope.run { shadowRadius.dp.toPx() }, 0f, dy, spec.shadowColor.toArgb())
                }
            }
            scope.drawContext.canvas.nativeCanvas.drawRoundRect(
                0f,
                0f,
                scope.size.width,
                scope.size.height,
                radius,
                radius,
                paint,
            )
            // Content is drawn between the two passes, so the fill sits behind it and the border
            // over it.
            scope.drawContent()
            val border = borderOverride ?: spec.border(role)
            if (border.alpha > 0f) {
                paint.clearShadowLayer()
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = scope.run { 1f.dp.toPx() }
                paint.color = border.toArgb()
                // Keep the stroke inside the bounds.
                val inset = paint.strokeWidth / 2f
                // At density 3 the stroke is 3px and the inset 1.5px, so its outer edge lands
                // exactly on the bounds.
                scope.drawContext.canvas.nativeCanvas.drawRoundRect(
                    inset,
                    inset,
                    scope.size.width - inset,
                    scope.size.height - inset,
                    radius,
                    radius,
                    paint,
                )
            }
        }
    }
    drawWithContent(drawBackground)
}
