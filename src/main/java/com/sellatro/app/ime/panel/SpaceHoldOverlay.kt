/*
 * Draws a full-size panel over the keyboard: an optional background image, two drifting glow
 * layers that cross-fade, a dome arc near the bottom, a waveform, busy dots and a one-line hint.
 * SpaceHoldOverlay derives every vertical position from the panel height in dp, and maps arc
 * geometry from a 326-unit-wide view box into pixels through pt. When sel is "left" or "right" and
 * nothing is busy, a thick band is drawn along a second curve, split into two highlighted halves
 * with a label on each. A non-empty note replaces all of this, and any touch then calls
 * onDismissNote.
 */
package com.sellatro.app.ime.panel

import android.graphics.Typeface
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sellatro.app.ime.KbTheme
import kotlin.math.atan2
import kotlin.math.min

const val SPACE_OVERLAY_MAX_MS = 12000L

/**
 * Width of the view box the arc points are written in; dividing the panel width by it gives the
 * horizontal scale that stretches the arc to the full width.
 */
private const val VB_W = 326f

/**
 * GlowLayer draws each entry as a radial-gradient ellipse whose center drifts there and back over
 * its own duration, using its calm or hot color.
 */
private val BLOBS = listOf(
    GlowBlob(0.32f, 0.56f, 0.62f, 0.70f, +0.16f, -0.04f, 5500, Color(0xFF9CD2EE), Color(0xFFF3C3CB)),
    GlowBlob(0.68f, 0.52f, 0.58f, 0.66f, -0.18f, +0.04f, 6500, Color(0xFFA6E8CF), Color(0xFFEFCAD2)),
    GlowBlob(0.50f, 0.66f, 0.50f, 0.55f, +0.09f, -0.06f, 7000, Color(0xFFB9D7F0), Color(0xFFF1D3D9)),
)
private val CANCEL_RED = Color(0xFFE5484D)
private val GO_GREEN = Color(0xFF1FB866)

/**
 * Point on the quadratic Bézier at t; at t = 0.5 it is 0.25·p0 + 0.5·p1 + 0.25·p2.
 */
private fun bez(p0: Offset, p1: Offset, p2: Offset, t: Float) = Offset(
    (1f - t) * (1f - t) * p0.x + 2f * (1f - t) * t * p1.x + t * t * p2.x,
    (1f - t) * (1f - t) * p0.y + 2f * (1f - t) * t * p1.y + t * t * p2.y,
)
/**
 * Angle in radians of the curve's derivative at t, used to rotate labels so they follow the arc.
 */
private fun tangent(p0: Offset, p1: Offset, p2: Offset, t: Float) = atan2(
    2f * (1f - t) * (p1.y - p0.y) + 2f * t * (p2.y - p1.y),
    2f * (1f - t) * (p1.x - p0.x) + 2f * t * (p2.x - p1.x),
)
private fun lerpPt(p: Offset, q: Offset, t: Float) =
    Offset(p.x + (q.x - p.x) * t, p.y + (q.y - p.y) * t)

/**
 * Strokes only the part of the curve between parameters a and b, with round caps.
 */
private fun DrawScope.subcurve(p0: Offset, p1: Offset, p2: Offset, a: Float, b: Float,
                               color: Color, width: Float) {
    val pa = bez(p0, p1, p2, a)
    val pb = bez(p0, p1, p2, b)
    // The blossom of the curve at (a, b) is the exact control point of the sub-segment, so the
    // drawn piece lies on the original curve.
    val ctrl = lerpPt(lerpPt(p0, p1, a), lerpPt(p1, p2, a), b)
    val path = Path().apply { moveTo(pa.x, pa.y); quadraticTo(ctrl.x, ctrl.y, pb.x, pb.y) }
    drawPath(path, color, style = Stroke(width = width, cap = StrokeCap.Round))
}

// Draws the text letter by letter, centered on `at` and rotated along the curve.
private fun DrawScope.arcLabel(text: String, at: Offset, angle: Float, color: Color, fsPx: Float) {
    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        textSize = fsPx
        this.color = color.toArgb()
        // Weight 600 is requested only from API 28; older devices fall back to plain bold.
        typeface = if (android.os.Build.VERSION.SDK_INT >= 28)
            Typeface.create(Typeface.DEFAULT, 600, false) else Typeface.DEFAULT_BOLD
    }
    // Extra space of 0.35 of the font size between letters.
    val kern = fsPx * 0.35f
    val widths = text.map { paint.measureText(it.toString()) }
    // The kerning is added length − 1 times; the coercion keeps an empty text at width 0.
    val totalW = widths.sum() + kern * (text.length - 1).coerceAtLeast(0)
    // Ascent is negative, so this shifts the baseline to put the middle of the glyph box on y = 0,
    // centering the letters vertically on `at`.
    val baseline = -(paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
    drawIntoCanvas { canvas ->
        val nc = canvas.nativeCanvas
        // save and restore keep the translate and rotate from leaking into later drawing.
        nc.save()
        nc.translate(at.x, at.y)
        nc.rotate(Math.toDegrees(angle.toDouble()).toFloat())
        var x = -totalW / 2f
        text.forEachIndexed { i, ch ->
            nc.drawText(ch.toString(), x, baseline, paint)
            x += widths[i] + kern
        }
        nc.restore()
    }
}

// Maps a point of the 326-wide arc view box to canvas pixels.
private fun pt(kx: Float, d: Float, arcY: Float, k: Float, x: Float, y: Float) =
    Offset(x * kx * d, (y * k + arcY) * d)

/**
 * Hides the waveform while busy or while a side is selected, and shows four pulsing dots only
 * while busy; bars and breathing go straight to HoldWave.
 */
@Composable
fun SpaceHoldOverlay(
    theme: KbTheme,
    bars: FloatArray,
    breathing: Boolean,
    sel: String,
    busy: Boolean,
    hint: String,
    bgImage: Int?,
    note: String,
    onDismissNote: () -> Unit,
) {
    // Keying on note.isEmpty() restarts the gesture block when a note appears or clears, so the
    // check inside reads the current note.
    BoxWithConstraints(Modifier.fillMaxSize().background(theme.panelBg)
        .pointerInput(note.isEmpty()) {
            // Every touch is swallowed; while a note is shown it dismisses the note.
            awaitEachGesture {
                // requireUnconsumed = false catches presses that are already consumed, and
                // consuming keeps them from reaching views below.
                awaitFirstDown(requireUnconsumed = false).consume()
                if (note.isNotEmpty()) onDismissNote()
            }
        }) {
        bgImage?.let {
            Image(painterResource(it), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
        if (note.isNotEmpty()) {
            Text(note, Modifier.align(Alignment.Center),
                color = theme.sub, fontSize = with(LocalDensity.current) { 13.dp.toSp() })
            return@BoxWithConstraints
        }
        // Sizes in dp as plain floats; the Canvas multiplies by density to get pixels.
        val w = maxWidth.value
        val h = maxHeight.value
        val sliding = !busy && (sel == "left" || sel == "right")
        // Wave center sits at 30% of the height but never above 68 dp; h = 300 gives 90, and h =
        // 200 gives 60 − 64 = −4, which is raised to 4, giving 68.
        val waveCY = 64f + (h * 0.30f - 64f).coerceAtLeast(4f)
        val heartGap = 23f
        val bottomMin = 8f
        val interBottom = waveCY + heartGap
        // Caps the arc scale so the dome fits below the wave; h = 300 gives (300 − 113 − 20) · 326
        // / 112 ≈ 486.
        val heightCap = ((h - interBottom - bottomMin - 12f) * VB_W / 112f).coerceAtLeast(1f)
        // The arc's vertical scale is the smallest of the width, 400 and heightCap; w = 360 gives
        // 360.
        val sY = min(min(w, 400f), heightCap)
        val sx = w / VB_W
        val k = sY / VB_W
        // Puts the view-box y of 137, where the dome's ends lie, 8 dp above the bottom; k ≈ 1.104
        // and h = 300 give arcY ≈ 140.7.
        val arcY = h - 137f * k - 8f
        val hot = !busy && sel == "left"
        // Both layers stay composed so their drift keeps running; only their target alphas swap,
        // which cross-fades them over 250 ms.
        GlowLayer(hot = false, alpha = if (busy || sel == "left") 0f else 1f)
        GlowLayer(hot = true, alpha = if (hot) 1f else 0f)
        val mix = if (theme.dark) 0.06f else 0.30f
        // With an image, a translucent white lets the image show through; without one, the panel
        // color is blended toward white into an opaque fill.
        val domeFloor = if (bgImage != null) Color.White.copy(alpha = mix)
            else lerp(theme.panelBg.copy(alpha = 1f), Color.White, mix)
        val sub = theme.sub
        Canvas(Modifier.fillMaxSize()) {
            // The x values −24 and 350 lie outside 0..326, so the arc's ends run off both edges.
            val q0 = pt(sx, density, arcY, k, -24f, 137f)
            val q1 = pt(sx, density, arcY, k, 163f, 13f)
            val q2 = pt(sx, density, arcY, k, 350f, 137f)
            val dome = Path().apply {
                moveTo(q0.x, q0.y); quadraticTo(q1.x, q1.y, q2.x, q2.y)
                // Closes the dome 2 dp below the canvas so no gap shows at the bottom edge.
                lineTo(q2.x, size.height + 2f * density); lineTo(q0.x, size.height + 2f * density); close()
            }
            drawPath(dome, domeFloor)
            val rimTop = Path().apply { moveTo(q0.x, q0.y); quadraticTo(q1.x, q1.y, q2.x, q2.y) }
            drawPath(rimTop, Color.White.copy(alpha = if (theme.dark) 0.25f else 0.95f),
                style = Stroke(width = 1.2f * density))
            if (!sliding) return@Canvas
            // A second curve 35 view-box units higher carries the selection band and labels.
            val r0 = pt(sx, density, arcY, k, -24f, 102f)
            val r1 = pt(sx, density, arcY, k, 163f, -6f)
            val r2 = pt(sx, density, arcY, k, 350f, 102f)
            // Leaves a gap on the band, from t 0.405 to 0.595, between the two halves; the
            // selected half gets the stronger white.
            val gBand = 0.095f
            val tLeft = sel == "left"
            val hiBase = if (theme.dark) Color.White.copy(alpha = 0.32f) else Color.White
            val loBase = Color.White.copy(alpha = if (theme.dark) 0.12f else 0.55f)
            val sw = 46f * k * density
            subcurve(r0, r1, r2, 0f, 0.5f - gBand, if (tLeft) hiBase else loBase, sw)
            subcurve(r0, r1, r2, 0.5f + gBand, 1f, if (tLeft) loBase else hiBase, sw)
            val fs = 13.5f * k * density
            // Labels sit at t 0.2 and 0.8; only the label on the selected side takes its red or
            // green color.
            arcLabel("取消", bez(r0, r1, r2, 0.2f), tangent(r0, r1, r2, 0.2f),
                if (tLeft) CANCEL_RED else sub, fs)
            arcLabel("翻译", bez(r0, r1, r2, 0.8f), tangent(r0, r1, r2, 0.8f),
                if (tLeft) sub else GO_GREEN, fs)
        }
        // Fades the wave out in 140 ms when busy or sliding, and back in when neither holds.
        val amp by androidx.compose.animation.core.animateFloatAsState(
            if (busy || sliding) 0f else 1f, tween(140, easing = EaseOut), label = "holdWaveAlpha")
        // The 128 dp box is shifted up by 64 dp, so its center lies on waveCY.
        Box(
            Modifier
                .offset(y = (waveCY - 64f).dp)
                .fillMaxWidth()
                .height(128.dp)
                .graphicsLayer { alpha = amp },
            contentAlignment = Alignment.Center,
        ) {
            HoldWave(bars, breathing)
        }
        if (busy) {
            val bt = rememberInfiniteTransition(label = "holdBusyDots")
            // Four 5 dp dots with 6 dp gaps span 38 dp, so an x of w / 2 − 19 centers the row, and
            // waveCY − 2.5 centers the dots on the wave line.
            Row(
                Modifier.offset(x = (w / 2 - 19f).dp, y = (waveCY - 2.5f).dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each dot pulses between 0.25 and 1 alpha in 525 ms legs, started 150 ms after
                // the previous one.
                repeat(4) { i ->
                    val a by bt.animateFloat(
                        0.25f, 1f,
                        infiniteRepeatable(tween(525, easing = EaseInOut),
                            RepeatMode.Reverse, StartOffset(i * 150)),
                        label = "holdBusyDot$i")
                    Box(Modifier.size(5.dp).graphicsLayer { alpha = a }
                        .background(Color(0xFFA3A3A3), CircleShape))
                }
            }
        }
        // Converting dp to sp divides out the font scale, so the hint stays 13 dp whatever the
        // system text size.
        val hintSp = with(LocalDensity.current) { 13.dp.toSp() }
        val hintColor = if (sel == "left" && !busy) CANCEL_RED else sub
        Text(hint, Modifier.offset(x = 16.dp, y = (waveCY - 56f - 9f).dp)
            .width((w - 32f).dp).height(18.dp),
            color = hintColor, fontSize = hintSp, textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

@Composable
private fun GlowLayer(hot: Boolean, alpha: Float) {
    val a by animateFloatAsState(
        alpha, animationSpec = tween(250, easing = EaseInOut), label = "holdGlow$hot")
    // Labels include hot so the two layers' transitions are told apart.
    val drift = rememberInfiniteTransition(label = "holdGlowDrift$hot")
    val ph = BLOBS.map { b ->
        drift.animateFloat(0f, 1f,
            infiniteRepeatable(tween(b.ms, easing = EaseInOut), RepeatMode.Reverse),
            label = "blob${b.ms}")
    }
    Canvas(Modifier.fillMaxSize().graphicsLayer { this.alpha = a }) {
        // A fully faded layer skips drawing, while its drift keeps animating.
        if (a <= 0f) return@Canvas
        val w = size.width
        val h = size.height
        BLOBS.forEachIndexed { i, b ->
            val p = ph[i].value
            // The circle's diameter is the larger blob side, at least 1 px so the scale never
            // divides by zero; sides of 248 and 210 px give a vertical scale of about 0.85.
            val side = maxOf(1f, maxOf(b.fw * w, b.fh * h))
            // The phase runs 0 → 1 → 0, so a dx of 0.16 moves the center by up to 16% of the
            // width.
            val c = Offset(b.fx * w + p * w * b.dx, b.fy * h + p * h * b.dy)
            val col = if (hot) b.hot else b.calm
            // A circle stretched into the blob's ellipse around its drifting center.
            scale(b.fw * w / side, b.fh * h / side, pivot = c) {
                drawCircle(Brush.radialGradient(
                    listOf(col.copy(alpha = 0.8f), col.copy(alpha = 0f)),
                    center = c, radius = side / 2f), radius = side / 2f, center = c)
            }
        }
    }
}
