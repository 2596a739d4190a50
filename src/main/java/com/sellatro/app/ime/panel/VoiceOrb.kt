/*
 * Draws a voice capsule on a Canvas that grows from a starting size. While listening it shows
 * seven red bars; while sweeping it shows a left-to-right translucent fill under a fading
 * "Thinking" label. A frame loop advances an OrbAnim once per frame, then bumps a tick counter
 * that the Canvas reads, so every geometry field is read at draw time in spec units and scaled by
 * `unit` × density.
 */
package com.sellatro.app.ime.panel

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.sellatro.app.ime.KbTheme

// Voice overlay: a capsule that shows a bar waveform while listening, or a left→right
// progress fill with a "Thinking" label while sweeping. Sizes are value-space (× `unit`)
// so it scales to any panel height.
internal fun clamp01(v: Float) = v.coerceIn(0f, 1f)
/**
 * x runs from -1 to 0, so t=0 gives -1-s+s+1 = 0 and t=1 gives 1; for s > 0 the curve rises past 1
 * before settling.
 */
internal fun easeOutBack(t: Float, s: Float): Float {
    val x = clamp01(t) - 1f; return (1f + s) * x * x * x + s * x * x + 1f
}
/**
 * Cubic ease-out: t=0.5 gives x=0.5 and 1-0.125 = 0.875.
 */
internal fun easeOut(t: Float): Float { val x = 1f - clamp01(t); return 1f - x * x * x }
/**
 * Not clamped, so t outside 0..1 extrapolates.
 */
internal fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

// Morph timing (ms).
private const val GROW_MS = 320f
private const val LABEL_AT_MS = 300f
private const val LABEL_FADE_MS = 180f
private const val SHRINK_MS = 260f
private const val STRETCH_AT_MS = 560f
private const val STRETCH_MS = 420f
private const val MORPH_MS = 420f
private const val SAMPLE_MS = 1000f / 15f             // tick ceiling ≈15fps
// Capsule geometry in spec units (× `unit` dp at draw).
private const val ORB_CW = 330f
private const val ORB_CH = 210f
private const val D_DOTS = 96f
private const val D_REC = 104f
private const val THINK_W = 146f
private const val THINK_H = 64f
private const val ORB_PULSE = 0.07f
// Level range in dB.
private const val ORB_QUIET_DB = -54f
private const val ORB_LOUD_DB = -16f
/**
 * Seven gains, symmetric around the middle, the same count as the bars drawBars draws.
 */
internal val ORB_BAR_GAINS = floatArrayOf(0.45f, 0.70f, 0.88f, 1.0f, 0.88f, 0.70f, 0.45f)

// Halo: monochrome disc drawn behind the capsule.
private const val HALO_MIN = 4f; private const val HALO_SPAN = 18f
/**
 * Converted to ARGB each frame because the capsule is filled by a native Paint.
 */
val ORB_FILL = Color(0xFF141417)

@Composable fun VoiceOrb(
    theme: KbTheme,
    level: () -> Float,
    ready: Boolean,
    sweep: Boolean,
    progress: () -> Float,
    startW: Dp,
    startH: Dp,
    unit: Float,
    labelSize: TextUnit,
    modifier: Modifier = Modifier,
) {
    // Value-space state (÷ unit). startW/H: the size the capsule grows from.
    val anim = remember(sweep) { OrbAnim(startW.value / unit, startH.value / unit) }
    // Only its reads matter: the Canvas reads it, so each increment invalidates the drawing.
    var tick by remember { mutableLongStateOf(0L) }
    var labelAlpha by remember { mutableFloatStateOf(0f) }
    // These let the loop, which restarts only when anim changes, see the newest arguments without
    // being relaunched.
    val readyNow by rememberUpdatedState(ready)
    val levelNow by rememberUpdatedState(level)
    val progressNow by rememberUpdatedState(progress)
    // anim is remembered per sweep value, so flipping sweep builds a new OrbAnim and restarts this
    // loop; the loop's captured sweep therefore always matches.
    LaunchedEffect(anim) {
        while (true) {
            withFrameMillis { now ->
                if (anim.startMs < 0L) { anim.startMs = now; anim.lastMs = now }
                // A stalled frame of, say, 900 ms is stepped as 200 ms so animation steps don't
                // jump.
                val dt = minOf(200L, now - anim.lastMs).toFloat(); anim.lastMs = now
                // Milliseconds since the first frame this OrbAnim saw.
                val t = (now - anim.startMs).toFloat()
                if (sweep) anim.stepSweep(t, progressNow())
                else anim.stepWave(now, t, dt, levelNow(), readyNow)
            }
            labelAlpha = anim.labelA // before tick++ flushes the graphicsLayer read observers
            tick++
        }
    }
    // The halo colour follows theme.dark: translucent white on dark themes, fainter black
    // otherwise.
    val haloCol = if (theme.dark) Color.White.copy(alpha = .10f) else Color.Black.copy(alpha = .075f)
    val bg = Color.White.copy(alpha = .22f)
    // Created once and reconfigured in place on every draw.
    val capsulePaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG)
    }

    // requiredSize keeps the fixed size even if the parent offers less; clearing semantics also
    // hides the label from accessibility.
    Box(modifier.requiredSize((ORB_CW * unit).dp, (ORB_CH * unit).dp).clearAndSetSemantics { }, Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            if (tick < 0L) return@Canvas // reading tick redraws the canvas every frame
            // Pixels per spec unit, e.g. unit 0.408 at density 2.5 gives 1.02 px.
            val px = unit * density
            val cx = size.width / 2f; val cy = size.height / 2f
            val w = anim.w * px; val h = anim.h * px
            if (anim.haloA > 0.01f)
                drawCircle(haloCol, anim.haloR * px, Offset(cx, cy), anim.haloA)
            // Radius is half the shorter side, so a 146 × 64 capsule gets r = 32 and fully round
            // ends.
            val left = cx - w / 2f; val top = cy - h / 2f; val r = minOf(w, h) / 2f
            capsulePaint.apply {
                color = ORB_FILL.toArgb()
                // The shadow layer is set on an android.graphics.Paint, so the capsule goes
                // through nativeCanvas rather than a Compose draw call.
                if (theme.glow) setShadowLayer(6f * px, 0f, 0f, Color.Black.copy(.26f).toArgb())
                else clearShadowLayer()
            }
            drawContext.canvas.nativeCanvas.drawRoundRect(left, top, left + w, top + h, r, r, capsulePaint)
            // Progress fill: a flat translucent-white bar from the LEFT, clipped to the
            // capsule so it never bleeds past it.
            if (anim.fillP > 0f) {
                val cp = Path().apply {
                    addRoundRect(RoundRect(left, top, left + w, top + h, CornerRadius(r)))
                }
                clipPath(cp, ClipOp.Intersect) {
                    // Fill width scales with fillP: 0.5 covers the left half of the capsule.
                    drawRect(bg, Offset(left, top), Size(w * anim.fillP, h))
                }
            }
            // Bars are drawn last so they sit above the fill.
            drawBars(cx, cy, px, anim)
        }
        // Alpha is read inside graphicsLayer, so label fades update the layer without recomposing
        // the Text.
        if (sweep) Text("Thinking", Modifier.graphicsLayer { alpha = labelAlpha },
            Color.White.copy(alpha = .58f), fontSize = labelSize, fontWeight = FontWeight.Medium,
            softWrap = false, maxLines = 1)
    }
}

// Bar heights in value-px: rest height plus level × peak height.
private const val REST_H = 3.4f; private const val PEAK_H = 34f
/**
 * With this unit the Box is 330 × 0.408 ≈ 134.6 dp wide.
 */
const val COMPACT_ORB_UNIT = 0.408f
// Hit target diameter in spec units.
const val ORB_HIT_D = 111.28001f
// Largest halo radius in spec units.
const val ORB_HALO_MAX_R = 77.64f
const val VOICE_ORB_UNIT = 0.90909094f
private const val BAR_W = 3.4f; private const val BAR_GAP = 4.4f

/**
 * Centres seven bars horizontally: at px=1 the row spans 7×3.4 + 6×4.4 = 50.2, starting at cx -
 * 25.1.
 */
private fun DrawScope.drawBars(cx: Float, cy: Float, px: Float, anim: OrbAnim) {
    if (anim.barsA <= 0.01f) return
    val w = BAR_W * px; val gap = BAR_GAP * px
    var x = cx - (7 * w + 6 * gap) / 2f
    for (i in 0 until 7) {
        // While barsLive is false every bar sits at rest height; shown values are clamped to 0..1.
        val hf = if (anim.barsLive) anim.barsShown[i].coerceIn(0f, 1f) else 0f
        // A full bar is 3.4 + 34 = 37.4 spec units tall, centred on cy.
        val hh = (REST_H + hf * PEAK_H) * px
        drawRoundRect(ORB_RED, Offset(x, cy - hh / 2f), Size(w, hh),
            CornerRadius(w / 2f), alpha = anim.barsA)
        x += w + gap
    }
}

// Bar color.
private val ORB_RED = Color(0xFFF5545C)
