/*
 * Draws the animated onboarding demos: a brand block, a microphone permission hero, and mock
 * screens that show enabling and switching to the input method, a spoken edit and a spoken
 * translation. The tick-driven demos take a counter from rememberOnbTick, or a forced value such
 * as 99 when the step is already done, and map it to phase booleans. animate*AsState calls then
 * smooth those booleans into motion. Shared pieces are the accent colours, the recoloured keyboard
 * theme OnbDemoKb, the pointer dot drawn by OnbDot and MovingDot, and small mocks of a system
 * keyboard and the app's keyboard. Pointer targets are summed by hand in dp from the same sizes
 * and paddings the mocks use, so changing a layout size means redoing those sums.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.ime.KeyboardThemeOption
import com.sellatro.app.ime.themeForKeyboardTheme
import kotlinx.coroutines.delay
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Mic
import com.sellatro.app.ui.theme.AppleIcon
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.sellatro.app.ui.components.BrandMark
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.ui.graphics.TransformOrigin
import kotlin.math.max
import kotlin.math.min
import androidx.compose.material3.Text
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.animation.core.CubicBezierEasing
import com.sellatro.app.ime.panel.TranslatePicker

/* Accent colours used across the onboarding demos. */
val OnbGreen = Color(0xFF1F8A55)
/**
 * Used only for the tallest bar of the brand block.
 */
private val BRAND_RED = Color(0xFFC7000B)
val OnbGreenBG = Color(0xFFE6F4EC)
val OnbCapsule = Color(0xFF222522)
/**
 * Near-black used for the phone frame of the enable mock, its labels, and the home indicator bar
 * of the switch demo.
 */
private val FRAME = Color(0xFF1A1A1A)

/* Copy of the keyboard's "chimo" theme, recoloured for the demo cells. */
val OnbDemoKb: KbTheme = themeForKeyboardTheme(KeyboardThemeOption.CHIMO, false).copy(
    brandInk = OnbCapsule, keyAccent = OnbCapsule,
    sub = Color(0xFF8A8E8A),
)

/* Large icon size for the onboarding demos. */
private val DS_ICON_LG = 22.dp

/**
 * Outer size of the enable mock; minus MOCK_FRAME on left and right this gives the 250 dp inner
 * width that OnbImeEnableMock writes as innerW.
 */
private const val MOCK_W = 268
private const val MOCK_H = 300
/**
 * Top padding of the settings list; toggleY in OnbImeEnableMock equals 9 frame + 40 + 50
 * placeholder row + 8 spacing + 25 half row = 132, so it depends on this value.
 */
private const val MOCK_PAD_TOP = 40
private const val MOCK_FRAME = 9
private const val TR_BAND_Y = 70f
private const val TR_ZONE_H = 206
private const val SW_NAV = 30
private const val SW_ROW = 34
private const val SW_KB = 176
/**
 * Height of each placeholder settings row; the enable row uses the same 50 through rowH.
 */
private const val MOCK_ROW = 50
/**
 * Diameter of MicDisc; OnbTranslateCard centres the disc with (w - 46) / 2.
 */
private const val MIC_D = 46
/**
 * Outer diameter of the pointer dot; callers subtract half of it, 17, to turn a target centre into
 * the dot's top-left offset.
 */
private const val DOT = 34

/* ---------- timed-animation clock ---------- */

const val ONB_TICK_MS = 250L
const val ONB_IME_LOOP = 36         // 9 s
const val ONB_SHOW_LOOP = 26        // 6.5 s

/**
 * A counter that ticks every [ONB_TICK_MS] and wraps at [loop], so consumers can derive their
 * state from one tick via `(tick - startTick)`. Passing [running] = false parks the clock at its
 * current value.
 */
@Composable
fun rememberOnbTick(loop: Int, running: Boolean = true): Int {
    // Held across recompositions, so a restarted effect continues from the current value instead
    // of from zero.
    var t by remember { mutableIntStateOf(0) }
    // Keyed on running and loop: changing either cancels the current loop and starts a new one. A
    // smaller loop takes effect on the next tick, e.g. t = 30 with loop 26 becomes 31 % 26 = 5.
    // loop must be positive, because t % 0 throws.
    LaunchedEffect(running, loop) {
        if (!running) return@LaunchedEffect
        // Each pass waits a full tick before advancing, so the first change comes 250 ms after
        // start; with loop 36 the value runs 0..35 and then wraps to 0.
        while (true) { delay(ONB_TICK_MS); t = (t + 1) % loop; if (!running) return@LaunchedEffect }
    }
    return t
}

/** Touch-point dot; its centre is darker while [down]. */
@Composable
private fun OnbDot(down: Boolean) {
    // A 34 dp translucent white disc with shadow and border; only the inner 26 dp circle shows the
    // pressed state.
    Box(Modifier.size(DOT.dp).shadow(6.dp, CircleShape)
        .background(Color(0xE6FFFFFF), CircleShape)
        .border(2.dp, Color(0xF2FFFFFF), CircleShape), contentAlignment = Alignment.Center) {
        // Only the inner fill's alpha changes between up (0.22) and down (0.38), so a press shows
        // without moving or resizing the dot.
        Box(Modifier.size((DOT - 8).dp).background(Color.Black.copy(if (down) 0.38f else 0.22f), CircleShape))
    }
}

// Animated dot that springs to a position and fades in or out.
@Composable private fun MovingDot(x: Float, y: Float, visible: Boolean, down: Boolean) {
    // One spring for both axes makes x and y arrive together; a damping ratio of 0.9 keeps the
    // overshoot small.
    val spec = spring<Dp>(dampingRatio = 0.9f, stiffness = 200f)
    val ax by animateDpAsState(x.dp, spec, label = "dotX"); val ay by animateDpAsState(y.dp, spec, label = "dotY")
    val dotAlpha by animateFloatAsState(if (visible) 1f else 0f, tween(200), label = "dotA")
    // x and y are the dot's top-left corner in the parent's dp space, not its centre. The position
    // keeps animating while the dot is hidden, so a later fade-in starts from the latest target.
    Box(Modifier.offset(ax, ay).alpha(dotAlpha)) { OnbDot(down) }
}

// ---- 欢迎页 品牌块 ----

@Composable
fun OnbBrandBlock(showTagline: Boolean, modifier: Modifier = Modifier) {
    // A single infinite transition drives all five bars.
    val inf = rememberInfiniteTransition(label = "brandBars")
    Column(modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            modifier = Modifier.size(96.dp).shadow(14.dp, RoundedCornerShape(26.dp)).background(DS.cardBG, RoundedCornerShape(26.dp)),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Bar heights in dp; index 3, the tallest at 52, is drawn in BRAND_RED.
            listOf(28, 44, 22, 52, 34).forEachIndexed { i, h ->
                val s by inf.animateFloat(1f, 0.6f, infiniteRepeatable(tween(800, easing = FastOutSlowInEasing), RepeatMode.Reverse, StartOffset(i * 160)), label = "bar$i")
                // Each bar scales its height from 1 to 0.6 over 800 ms and back, starting 160 ms
                // after the previous bar (bar 4 starts at 640 ms), which gives a wave. scaleY in
                // graphicsLayer shrinks the bar around its centre without changing the layout
                // size.
                Box(Modifier.size(8.dp, h.dp).graphicsLayer { scaleY = s }.background(if (i == 3) BRAND_RED else DS.label, RoundedCornerShape(4.dp)))
            }
        }
        AppleLabel("流声", Modifier.padding(top = 26.dp), DS.label, 34.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
        // The tagline is left out of composition rather than hidden, so the column is shorter
        // without it.
        if (showTagline) {
            AppleLabel("说出来,就写好了", Modifier.padding(top = 8.dp), DS.secondaryLabel, DSFont.content, letterSpacing = 1.sp)
        }
    }
}

/** 麦克风: pulsing ring hero + 授权状态. */
@Composable
fun OnbMicHero(granted: Boolean, modifier: Modifier = Modifier) {
    val inf = rememberInfiniteTransition(label = "micRings")
    Box(modifier, contentAlignment = Alignment.Center) {
        // Rings exist only before permission is granted; granting removes them at once, while the
        // disc colour crossfades.
        if (!granted) {
            // Two rings start 1300 ms apart on a 2600 ms cycle, so one ring is always half a cycle
            // behind the other.
            for (i in 0 until 2) {
                // t runs from 0 to 1 and restarts; at t = 0.5 a ring is 1.45× the disc size at
                // alpha 0.09, and at t = 1 it reaches 1.9× at alpha 0.
                val t by inf.animateFloat(0f, 1f,
                    infiniteRepeatable(tween(2600, easing = LinearOutSlowInEasing),
                        RepeatMode.Restart, initialStartOffset = StartOffset(i * 1300)),
                    "ring$i")
                // Same 132 dp as the disc, so each ring starts at the disc edge and grows outward
                // through graphicsLayer without affecting layout.
                Box(Modifier.size(132.dp).graphicsLayer {
                    scaleX = 1f + t * 0.9f; scaleY = 1f + t * 0.9f; alpha = (1f - t) * 0.18f
                }.border(1.5.dp, DS.label, CircleShape))
            }
        }
        // The disc fades from the label colour to OnbGreen over 300 ms, while the icon switches
        // from mic to check with no transition.
        val bg by animateColorAsState(if (granted) OnbGreen else DS.label,
            tween(300), label = "micBg")
        Box(Modifier.size(132.dp).background(bg, CircleShape),
            contentAlignment = Alignment.Center) {
            AppleIcon(if (granted) Icons.Filled.Check else Icons.Outlined.Mic,
                null, Modifier.size(46.dp), DS.systemBackground)
        }
    }
}

// Two small composables that draw a mini toggle switch and a placeholder row
// used in onboarding demos.

@Composable
private fun MiniToggle(on: Boolean) {
    val bg by animateColorAsState(if (on) OnbCapsule else Color(0xFFDADDD8), tween(200), label = "tgBg")
    // Thumb x is 2 dp when off and 18 dp when on; an 18 dp thumb in a 38 dp track leaves 2 dp at
    // either end, and y = 2 centres it in the 22 dp height.
    val x by animateDpAsState(if (on) 18.dp else 2.dp, tween(200), label = "tgX")
    Box(
        Modifier
            .size(width = 38.dp, height = 22.dp)
            .background(bg, RoundedCornerShape(11.dp))
    ) {
        Box(
            Modifier
                .offset(x = x, y = 2.dp)
                .size(18.dp)
                .background(Color.White, CircleShape)
        )
    }
}

/**
 * Grey placeholder settings row of MOCK_ROW height; its toggle is dimmed to 45% so only the enable
 * row's toggle stands out.
 */
@Composable
private fun MockPlaceholderRow(on: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(MOCK_ROW.dp)
            .background(Color(0xFFFAFAF9), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.size(14.dp).background(Color(0xFFECEDEB), RoundedCornerShape(4.dp)))
        Box(Modifier.size(width = 70.dp, height = 8.dp).background(Color(0xFFECEDEB), RoundedCornerShape(4.dp)))
        Spacer(Modifier.weight(1f))
        Box(Modifier.alpha(0.45f)) { MiniToggle(on) }
    }
}

// Input-method enable mock: a framed screen with a placeholder list, a toggle row,
// and an animated confirmation dialog with a moving pointer dot.
@Composable
fun OnbImeEnableMock(t: Int, enabled: Boolean, modifier: Modifier = Modifier) {
    // phase cycles 0..17 with the tick (4.5 s at 250 ms per tick). When enabled is true it is
    // forced to 99, past every range below, so the mock shows the finished state: toggle on, no
    // dialog, dot hidden.
    val phase = if (enabled) 99 else t % 18
    // rowH is the enable row's height; the pointer sums below assume it and MOCK_ROW are both 50.
    val rowTop = 80; val rowH = 50
    // Timeline: in phases 2–6 the dot rests on the toggle and presses at 4; in 5–9 the dialog is
    // up; in 7–13 the dot sits on the OK button and presses at 9; from 10 the toggle is on; from
    // 14 the dot fades out.
    val on = phase >= 10
    val dialog = phase in 5..9
    val innerW = 250
    // Centre of the toggle in outer-box coordinates: 250 + 9 frame − 12 list padding − 12 row
    // padding − 19 half toggle width = 216.
    val toggleX = innerW + 9 - 12 - 12 - 19f
    // 132 dp is the vertical centre of the enable row, counting the frame, list padding, first
    // placeholder row and spacing above it.
    val toggleY = rowTop + 52f
    val dlgW = 214; val dlgH = 128
    // The dialog is centred horizontally in the 250 dp inner area: (250 − 214) / 2 = 18.
    val dlgX = (innerW - dlgW) / 2; val dlgY = 92
    // Approximate centre of the OK button, with the 9 dp frame added because the dot is placed in
    // the outer box: x = 18 + 9 + 214 − 14 − 24 = 203, y = 92 + 9 + 128 − 10 − 15 = 204.
    val okX = dlgX + 9 + dlgW - 14 - 24f; val okY = dlgY + 9 + dlgH - 10 - 15f
    // Outside phases 2–13 the dot heads for 248, 300 near the bottom-right corner while it fades
    // out, so the next cycle springs in from there. Subtracting 17 turns each target centre into
    // the dot's top-left corner.
    val handX = if (phase in 2..13) { if (phase < 7) toggleX - 17f else okX - 17f } else 248f
    val handY = if (phase in 2..13) { if (phase < 7) toggleY - 17f else okY - 17f } else 300f
    // Outer phone frame with only the top corners rounded; clearAndSetSemantics hides the whole
    // demo, including its labels, from accessibility services.
    Box(
        modifier
            .size(MOCK_W.dp, MOCK_H.dp)
            .clip(RoundedCornerShape(topStart = 36.dp, topEnd = 36.dp))
            .background(FRAME)
            .clearAndSetSemantics { }
    ) {
        // Screen area inset by the 9 dp frame on three sides; the list and dialog below are
        // positioned inside this inset box, not the outer one.
        Box(
            Modifier
                .padding(start = MOCK_FRAME.dp, top = MOCK_FRAME.dp, end = MOCK_FRAME.dp)
                .fillMaxSize()
                .clip(RoundedCornerShape(topStart = 27.dp, topEnd = 27.dp))
                .background(Color(0xFFF1F2F0))
        ) {
            // System keyboard page header.
            AppleLabel("屏幕键盘", Modifier.padding(start = 16.dp, top = 14.dp), FRAME, 12.sp, fontWeight = FontWeight.SemiBold)
            // Settings list with the enable row.
            Column(
                Modifier.fillMaxSize().padding(start = 12.dp, top = MOCK_PAD_TOP.dp, end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                MockPlaceholderRow(on = true)
                // The enable row.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(rowH.dp)
                        .shadow(6.dp, RoundedCornerShape(14.dp))
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BrandMark(size = 24.dp, corner = 7.dp)
                    AppleLabel("流声输入法", Modifier.weight(1f), FRAME, 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                    // The only toggle in the list that follows the phase.
                    MiniToggle(on)
                }
                MockPlaceholderRow(on = false)
                MockPlaceholderRow(on = false)
            }
            // The permission dialog.
            val da by androidx.compose.animation.core.animateFloatAsState(
                if (dialog) 1f else 0f, androidx.compose.animation.core.tween(200), label = "dlg"
            )
            // The scrim and dialog stay composed until the 200 ms fade-out finishes, and then
            // leave composition.
            if (da > 0f) {
                Box(Modifier.fillMaxSize().alpha(da).background(Color.Black.copy(.28f)))
                // The dialog scales from 0.92 to 1 as it fades in, so it grows slightly while
                // appearing; its offset is in inset-box coordinates.
                Column(
                    Modifier
                        .offset(dlgX.dp, dlgY.dp)
                        .size(dlgW.dp, dlgH.dp)
                        .alpha(da)
                        .scale(0.92f + 0.08f * da)
                        .background(Color.White, RoundedCornerShape(16.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    AppleLabel("注意", color = FRAME, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    AppleLabel(
                        "此输入法可能会收集您输入的所有文字……",
                        Modifier.padding(top = 6.dp),
                        Color(0xFF6B6F78), 10.sp, lineHeight = 14.sp
                    )
                    // Pushes the button row down to the bottom edge of the fixed-height dialog.
                    Spacer(Modifier.weight(1f))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End), verticalAlignment = Alignment.Top) {
                        Box(Modifier.size(48.dp, 30.dp), contentAlignment = Alignment.Center) {
                            AppleLabel("取消", color = OnbCapsule, fontSize = 11.sp)
                        }
                        // The OK highlight shows only at phase 9, the same tick the dot is pressed
                        // on it.
                        Box(
                            Modifier.size(48.dp, 30.dp).background(if (phase == 9) Color(0xFFE4E6E3) else Color.Transparent, RoundedCornerShape(15.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            AppleLabel("确定", color = OnbCapsule, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
        // Pointer dot.
        MovingDot(handX, handY, visible = phase in 2..13, down = phase == 4 || phase == 9)
    }
}

// Row of system key mocks: n plain keys, framed by a wide grey key on each side when wide is set.
@Composable
private fun SysKeyRow(n: Int, wide: Boolean, modifier: Modifier) {
    // Weights share the width left after the 5 dp gaps; with wide set, each side key takes 1.5
    // shares, so 7 keys + 2 × 1.5 = 10 shares, the same count as the 10-key top row.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (wide) Box(Modifier.weight(1.5f).fillMaxHeight().background(Color(0xFFB8BDC5), RoundedCornerShape(5.dp)))
        repeat(n) {
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .shadow(0.5.dp, RoundedCornerShape(5.dp))
                    .background(Color.White, RoundedCornerShape(5.dp)),
            )
        }
        if (wide) Box(Modifier.weight(1.5f).fillMaxHeight().background(Color(0xFFB8BDC5), RoundedCornerShape(5.dp)))
    }
}

// Mock of the system keyboard: three key rows plus a bottom row with the space bar.
@Composable
private fun SysKeyboard() {
    val keyColor = Color.White
    val sysBg    = Color(0xFFD9DCE1)

    // Four rows of equal weight split the height left after the padding and the 7 dp gaps.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(sysBg)
            .padding(start = 5.dp, top = 9.dp, end = 5.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        SysKeyRow(10, false, Modifier.weight(1f))
        SysKeyRow(9,  false, Modifier.weight(1f))
        SysKeyRow(7,  true,  Modifier.weight(1f))
        // Bottom row
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Bottom row weights are 1.5 + 1 + 5 + 1 + 1.5 = 10 shares, so the space bar takes
            // half of the width left after the gaps.
            Box(Modifier.fillMaxHeight().weight(1.5f).background(Color(0xFFB8BDC5), RoundedCornerShape(5.dp)))
            Box(Modifier.fillMaxHeight().weight(1f).background(keyColor, RoundedCornerShape(5.dp)))
            Box(Modifier.fillMaxHeight().weight(5f).background(keyColor, RoundedCornerShape(5.dp)))
            Box(Modifier.fillMaxHeight().weight(1f).background(keyColor, RoundedCornerShape(5.dp)))
            Box(Modifier.fillMaxHeight().weight(1.5f).background(Color(0xFFB8BDC5), RoundedCornerShape(5.dp)))
        }
    }
}

// This excerpt of the file's top-level declarations holds the onboarding keyboard demo
// layout. It uses these members declared elsewhere in the file:
//   private val OnbDemoKb: KbTheme


@Composable
private fun LsKeyboard() {
    // Simplified voice keyboard panel on OnbDemoKb.panelBg: a header bar, a flexible spacer, and
    // then the mic button and hint pinned to the bottom.
    Column(
        Modifier.fillMaxSize().background(OnbDemoKb.panelBg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // 顶部栏：品牌与输入模式
        Row(
            Modifier.fillMaxWidth().height(30.dp).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            BrandMark(size = 14.dp, corner = 4.dp)
            AppleLabel("流声", color = OnbCapsule, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            val modeSize = 9.sp
            // Mode selector: the first chip has a filled background to mark it as current, and the
            // other two are plain in the muted sub colour.
            Row(
                Modifier
                    .background(Color.White, RoundedCornerShape(9.dp))
                    .padding(2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                AppleLabel(
                    "LOGO",
                    Modifier.background(Color(0xFFE4E6E3), RoundedCornerShape(7.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = OnbCapsule,
                    fontSize = modeSize,
                )
                AppleLabel(
                    "EN",
                    Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = OnbDemoKb.sub,
                    fontSize = modeSize,
                )
                AppleLabel(
                    "拼",
                    Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = OnbDemoKb.sub,
                    fontSize = modeSize,
                )
            }
        }

        // Takes all spare height, so the mic and hint sit at the bottom whatever height the
        // keyboard slot gives.
        Spacer(Modifier.weight(1f))

        // A 60 dp dark mic button, larger than the 46 dp MicDisc.
        Box(
            Modifier
                .size(60.dp)
                .shadow(10.dp, CircleShape)
                .background(OnbCapsule, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            AppleIcon(
                Icons.Outlined.Mic,
                null,
                Modifier.size(DS_ICON_LG),
                tint = Color.White,
            )
        }
        AppleLabel(
            "点一下开始说",
            Modifier.padding(top = 8.dp, bottom = 14.dp),
            color = OnbDemoKb.sub,
            fontSize = DSFont.unit,
        )
    }
}

// A row-style picker item: a label beside a small circular marker that shows whether the item is checked.
@Composable
private fun PickerRow(label: String, checked: Boolean, hot: Boolean) {
    // hot adds a light row background; checked darkens the ring and draws a filled inner dot, like
    // a radio button.
    Row(
        Modifier
            .fillMaxWidth()
            .height(34.dp)
            .background(if (hot) Color(0xFFF0F2EF) else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            Modifier.size(14.dp).border(1.6.dp, if (checked) OnbCapsule else Color(0xFF9A9E98), CircleShape),
            contentAlignment = Alignment.Center
        ) { if (checked) Box(Modifier.size(7.dp).background(OnbCapsule, CircleShape)) }
        AppleLabel(label, color = Color(0xFF1A1A1A), fontSize = 11.sp, maxLines = 1)
    }
}

// ── OnbImeSwitchDemo：切换输入法演示 ──────────────────────────────
// 段 6-14 打开「选择输入法」浮层，段 15 起换成流声输入法面板，段 16 起逐字打出回复。
// 光标恒在输入框；浮层用 graphicsLayer 缩放淡入，面板换位用 alpha+位移过渡。
@Composable
fun OnbImeSwitchDemo(t: Int, ours: Boolean, height: Dp, modifier: Modifier = Modifier) {
    // pos is the tick, or 99 when ours is true; 99 lies past every range below, so the demo shows
    // its end state with our panel up and the full reply typed.
    val pos = if (ours) 99 else t
    val menu = pos in 6..14 // 选择输入法浮层打开段
    // From 15 our panel covers the system keyboard, the bottom bar takes the panel colour and the
    // keyboard icon disappears.
    val ls = pos >= 15
    // 手指按下：段 4-6 按住键盘图标，段 12 点选流声输入法
    val down = pos in 4..6 || pos == 12
    // 段 16 起在光标前逐字打出回复
    val reply = "下午三点可以吗"
    // At pos 16 n is 0 and nothing shows; pos 17 shows the first character and pos 23 the full
    // 7-character reply. min clamps larger n, such as 83 when pos is 99.
    val n = pos - 16
    val typed = when {
        n <= 0 -> ""
        else -> reply.substring(0, min(n, reply.length))
    }
    // The constraints give the card's real width and height in dp, and the keyboard slot, the
    // picker and every pointer target below are computed from them.
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(height)
            .shadow(14.dp, RoundedCornerShape(26.dp))
            .clip(RoundedCornerShape(26.dp))
            .background(DS.cardBG)
            .clearAndSetSemantics {},
    ) {
        val pw = maxWidth.value
        val ph = maxHeight.value
        // The keyboard slot is 48% of the card height, clamped to 120–176 dp: height 300 gives
        // 144, 400 gives 176, and 200 gives 120.
        val kbH = min(176f, max(120f, ph * 0.48f))
        // ── 会话区 ──
        Column(Modifier.fillMaxSize()) {
            // The message area takes whatever height is left above the input field, keyboard slot
            // and bottom bar.
            Box(Modifier.fillMaxWidth().weight(1f).padding(start = 14.dp, top = 16.dp)) {
                AppleLabel(
                    "周五的会挪到几点？",
                    Modifier
                        .background(DS.chipBG, RoundedCornerShape(14.dp, 14.dp, 14.dp, 4.dp))
                        .padding(horizontal = 11.dp, vertical = 8.dp),
                    color = DS.label,
                    fontSize = DSFont.caption,
                )
            }
            // 输入框（光标闪烁）
            Row(
                Modifier
                    .padding(horizontal = 10.dp)
                    .padding(bottom = 8.dp)
                    .fillMaxWidth()
                    .height(38.dp)
                    .background(DS.chipBG, RoundedCornerShape(19.dp))
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (typed.isNotEmpty()) AppleLabel(typed, color = DS.label, fontSize = DSFont.caption)
                // The cursor blinks from t, not pos, so it stays on for two ticks and off for two
                // even in the finished state.
                Box(
                    Modifier
                        .padding(start = 1.dp)
                        .size(width = 1.5.dp, height = 15.dp)
                        .alpha(if (t % 4 < 2) 1f else 0f)
                        .background(OnbCapsule),
                )
                // The placeholder text follows the cursor only while nothing has been typed.
                if (typed.isEmpty()) {
                    AppleLabel("发消息", color = DS.tertiaryLabel, fontSize = DSFont.caption)
                }
            }
            // 键盘槽：系统键盘打底，流声面板淡入并上移覆盖
            Box(Modifier.fillMaxWidth().height(kbH.dp)) {
                // The system keyboard is always drawn underneath, so it shows through during the
                // 320 ms fade to our panel.
                SysKeyboard()
                val showLs = ls
                val la by animateFloatAsState(
                    if (showLs) 1f else 0f,
                    tween(320),
                    label = "lsKb",
                )
                // Our panel is composed only while its alpha is above 0, and it rises 16 dp into
                // place as it fades in.
                if (la > 0f) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .graphicsLayer { alpha = la; translationY = (1f - la) * 16.dp.toPx() },
                    ) {
                        LsKeyboard()
                    }
                }
            }
            // 底栏：home 指示条；非流声面板时右端显示键盘图标，段 4-6 高亮
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(
                        if (ls) OnbDemoKb.panelBg else Color(0xFFD9DCE1),
                    ),
            ) {
                // Centred home indicator, kept in both keyboard states.
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .size(96.dp, 4.dp)
                        .alpha(0.75f)
                        .background(FRAME, RoundedCornerShape(2.dp)),
                )
                // The keyboard icon exists only while the system keyboard is up; at pos 4–6 it
                // gets a tinted circle to show the press.
                if (!ls) {
                    AppleIcon(
                        Icons.Outlined.Keyboard,
                        null,
                        Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 10.dp)
                            .size(20.dp)
                            .background(if (pos in 4..6) Color(0x339AA0A8) else Color.Transparent, CircleShape),
                        Color(0xFF3C3F44),
                    )
                }
            }
        }
        // ── 选择输入法浮层：缩放淡入 ──
        val pw2 = min(220f, pw - 40f)
        // Picker geometry in the card's dp space: the width is at most 220 and leaves at least 20
        // dp on each side, e.g. card width 300 gives 220 wide at left 40, and width 240 gives 200
        // wide at left 20.
        val pwH = 114f
        val pl = (pw - pw2) / 2
        // The floor of 8 keeps the picker off the top edge on short cards; for height 300, (300 −
        // 114) / 2 − 10 = 83.
        val pt = max(8f, (ph - pwH) / 2 - 10f) // 垂直居中略偏上
        // The scrim and picker fade together over 220 ms and stay composed only while fin is above
        // 0.
        val fin by animateFloatAsState(if (menu) 1f else 0f, tween(220), label = "picker")
        if (fin > 0f) {
            // 背景蒙层；弹窗本身用 graphicsLayer 缩放淡入
            Box(
                Modifier
                    .fillMaxSize()
                    .alpha(fin)
                    .background(Color.Black.copy(alpha = 0.22f)),
            )
            // graphicsLayer comes before shadow and background, so both of them fade and scale
            // with the content, and scaling about the centre leaves the picker's placement
            // unchanged.
            Column(
                Modifier
                    .offset(pl.dp, pt.dp)
                    .size(pw2.dp, pwH.dp)
                    .graphicsLayer {
                        alpha = fin
                        scaleX = 0.92f + 0.08f * fin
                        scaleY = 0.92f + 0.08f * fin
                        transformOrigin = TransformOrigin.Center
                    }
                    .shadow(16.dp, RoundedCornerShape(16.dp))
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .padding(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 8.dp),
            ) {
                AppleLabel(
                    "选择输入法",
                    Modifier
                        .padding(start = 8.dp)
                        .height(22.dp),
                    color = Color(0xFF1A1A1A),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The check moves from Gboard to our row at pos 12, the same tick the finger
                // presses it.
                PickerRow("Gboard", pos < 12, hot = false)
                PickerRow("流声输入法", pos >= 12, hot = pos >= 12)
            }
        }
        // ── 手指位置 ──
        val vis = 2 <= pos && pos <= 14
        // 段 0-1 从底边进入，段 2-8 在键盘图标处，段 9 起落在浮层流声输入法行
        val globeX = pw - 10f - 10f - 17f
        // globeX and globeY turn the keyboard icon's centre into the dot's top-left: 10 end
        // padding + 10 half icon + 17 half dot from the right, and 15 half bar + 17 from the
        // bottom.
        val globeY = ph - 15f - 17f
        val menuRightEdge = pl + pw2
        // 12 top padding + pt + 22 title + 34 Gboard row + 17 half of our row gives our row's
        // centre, and − 17 gives the dot's top-left; with pt 83 this is 151.
        val lsRowY = 12f + pt + 22f + 34 + 17f - 17f
        // Before 2 the hidden dot waits 20 dp right of the icon at the card's bottom edge; in 2–8
        // it sits 4 dp off the icon centre; from 9 it moves onto our row, 60 dp left of the
        // picker's right edge.
        val fx = when {
            pos < 2 -> 20f + globeX
            pos >= 9 -> menuRightEdge - 60f - 17f
            else -> 4f + globeX
        }
        val fy = when {
            pos < 2 -> ph
            pos < 9 -> 4f + globeY
            else -> 4f + lsRowY
        }
        // The dot is visible for pos 2–14 and pressed at 4–6 and at 12.
        MovingDot(fx, fy, vis, down)
    }
}


// Circular dark disc with a white microphone icon, used in the onboarding demo.
@Composable
private fun MicDisc() {
    // Sized by MIC_D, so the centring sums and dot offsets in OnbTranslateCard line up with it.
    Box(
        Modifier
            .size(MIC_D.dp)
            .background(OnbCapsule, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        AppleIcon(
            Icons.Outlined.Mic,
            null,
            Modifier.size(DS_ICON_LG),
            tint = Color.White
        )
    }
}

/**
 * Shows a spoken correction: a caption with a weekday, a voice-command chip, and then the weekday
 * replaced. The chip is shown from tick 4 to 19, and from tick 10 on the keyword is swapped and
 * styled. The swap has no transition; only the chip animates.
 */
@Composable
fun OnbEditCard(t: Int, modifier: Modifier = Modifier) {
    val corrected = t >= 10
    val saidOpen = t in 4..19
    val sayProgress by animateFloatAsState(
        targetValue = if (saidOpen) 1f else 0f, animationSpec = tween(300), label = "say",
    )

    // Decorative demo: hidden whole from accessibility.
    Column(
        modifier = modifier
            .height(156.dp)
            .background(DS.cardBG, RoundedCornerShape(20.dp))
            .padding(horizontal = 12.dp, vertical = 14.dp)
            .clearAndSetSemantics { },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppleLabel(
            "改写", font = DSFont.row, color = DS.label,
            fontWeight = FontWeight.Bold,
        )

        // Caption — the day turns accent and bold once corrected.
        val keyword = if (corrected) "周五" else "周四"
        // Only the keyword span gets this styling; the rest of the sentence keeps the Text colour.
        val keywordColor = if (corrected) DS.accent else DS.label
        val keywordWeight = if (corrected) FontWeight.Bold else FontWeight.Normal
        Text(
            text = buildAnnotatedString {
                append("明天")
                withStyle(SpanStyle(color = keywordColor, fontWeight = keywordWeight)) { append(keyword) }
                append("下午三点，在 3 号会议室开会。")
            },
            color = DS.label, fontSize = DSFont.caption, lineHeight = 20.sp,
            modifier = Modifier.padding(top = 8.dp),
        )

        // Pushes the chip to the bottom of the fixed 156 dp card.
        Spacer(Modifier.weight(1f))
        // Bottom: the spoken-command chip, mic and quote in one row, fading and sliding in.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // graphicsLayer alpha and translation leave layout alone, so the chip keeps
                    // its space while hidden; at progress 0 it sits 6 dp lower.
                    alpha = sayProgress
                    translationY = (1f - sayProgress) * 6.dp.toPx()
                }
                .background(DS.chipBG, RoundedCornerShape(14.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            AppleIcon(Icons.Outlined.Mic, null, Modifier.size(13.dp), DS.secondaryLabel)
            AppleLabel(
                "「改成周五」", font = DSFont.caption, color = DS.label,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Shows a spoken translation: holding the mic opens a language picker, the finger slides to a
 * language, and on release the Chinese line crossfades to English. By tick: 2–15 dot visible; 3–13
 * pressed with the picker shown; 7–15 dot moved up; 8–13 language lit; from 14 the translation
 * shown.
 */
@Composable
fun OnbTranslateCard(t: Int, modifier: Modifier = Modifier) {
    val down = t in 3..13            // 弹窗开
    val enLit = t in 8..13
    val micLvl = t in 7..15
    val typed = t >= 14
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(280.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(DS.cardBG)
            .clearAndSetSemantics { },
    ) {
        AppleLabel(
            "翻译",
            Modifier.padding(start = 14.dp, top = 14.dp, end = 14.dp),
            color = DS.label, font = DSFont.row, weight = FontWeight.Bold,
        )
        // Both lines are stacked in one Box and crossfaded with opposite alphas over 300 ms, so
        // the row height never changes.
        Box(Modifier.fillMaxWidth().height(30.dp).padding(start = 14.dp, top = 8.dp, end = 14.dp)) {
            val dA by animateFloatAsState(if (typed) 1f else 0f, tween(300), label = "trDone")
            AppleLabel("周末一起吃个饭吗？", Modifier.alpha(1f - dA),
                color = DS.secondaryLabel, font = DSFont.caption)
            Text("Want to grab dinner this weekend?", Modifier.alpha(dA),
                color = DS.label, fontSize = DSFont.caption, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.weight(1f))
        // Keyboard zone of TR_ZONE_H; its own width w drives the picker height and the centring of
        // the mic and the dot.
        BoxWithConstraints(Modifier.fillMaxWidth().height(TR_ZONE_H.dp).background(OnbDemoKb.panelBg)) {
            val w = maxWidth.value
            // The picker appears and disappears without a transition, unlike the other parts of
            // this demo.
            if (down) {
                // The picker height scales with width at 168 per 326: w 326 gives 168 dp, and w
                // 300 gives about 154.6 dp.
                Box(Modifier.fillMaxWidth().height((168f * w / 326f).dp)) {
                    TranslatePicker(OnbDemoKb, enLit, "英语", haloTop = 118.dp)
                }
            }
            // The mic shrinks to 92% over 160 ms while it is held.
            val ms by animateFloatAsState(if (down) 0.92f else 1f, tween(160), label = "trMic")
            // Centred horizontally; with the 46 dp disc its centre sits at y 150 + 23 = 173.
            Box(Modifier.offset(x = ((w - 46f) / 2f).dp, y = 150.dp).scale(ms)) {
                MicDisc()
            }
            // Both axes share the same 600 ms easing, so the dot travels in a straight line.
            val motion = tween<Float>(600, easing = CubicBezierEasing(0.32f, 0.72f, 0f, 1f))
            val dx by animateFloatAsState(if (micLvl) 26f else 0f, motion, label = "trDx")
            // −103 moves the dot's centre from y 173 to 70, while dx shifts it 26 dp right of the
            // mic centre.
            val dy by animateFloatAsState(if (micLvl) -103f else 0f, motion, label = "trDy")
            // Fades in at tick 2 and out after tick 15, over 200 ms each way.
            val dA by animateFloatAsState(if (t in 2..15) 1f else 0f, tween(200), label = "trDot")
            // w / 2 − 17 and 156 + 17 = 173 put the dot's centre on the mic's centre at rest.
            Box(Modifier.offset(x = (w / 2f - 17f + dx).dp, y = (156f + dy).dp).alpha(dA)) {
                OnbDot(down)
            }
        }
    }
}
