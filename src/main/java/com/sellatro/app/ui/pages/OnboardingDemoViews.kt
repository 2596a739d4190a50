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

/* Accent colours used across the onboarding demos. */
val OnbGreen = Color(0xFF1F8A55)
private val BRAND_RED = Color(0xFFC7000B)
val OnbGreenBG = Color(0xFFE6F4EC)
val OnbCapsule = Color(0xFF222522)
private val FRAME = Color(0xFF1A1A1A)

/* Copy of the keyboard's "chimo" theme, recoloured for the demo cells. */
val OnbDemoKb: KbTheme = themeForKeyboardTheme(KeyboardThemeOption.CHIMO, false).copy(
    accentHi = OnbCapsule,
    navAccent = OnbCapsule, navAxis = OnbCapsule,
    symbolFg = Color(0xFF8A8E8A), lAccent = OnbCapsule
)

/* Large icon size for the onboarding demos. */
private val DS_ICON_LG = 22.dp

private const val MOCK_W = 268
private const val MOCK_H = 300
private const val MOCK_PAD_TOP = 40
private const val MOCK_FRAME = 9
private const val TR_BAND_Y = 70f
private const val TR_ZONE_H = 206
private const val SW_NAV = 30
private const val SW_ROW = 34
private const val SW_KB = 176
private const val MOCK_ROW = 50
private const val MIC_D = 46
private const val DOT = 34

/* ---------- timed-animation clock ---------- */

const val ONB_TICK_MS = 250L
/**
 * 36 ticks of 250 ms each make 9000 ms per loop.
 */
const val ONB_IME_LOOP = 36         // 9 s
const val ONB_SHOW_LOOP = 26        // 6.5 s

/**
 * A counter that ticks every [ONB_TICK_MS] and wraps at [loop], so consumers can derive their
 * state from one tick via `(tick - startTick)`. Passing [running] = false parks the clock at its
 * current value.
 */
@Composable
fun rememberOnbTick(loop: Int, running: Boolean = true): Int {
    var t by remember { mutableIntStateOf(0) }
    // Changing running or loop cancels this coroutine and starts a new one. The count itself is
    // kept because remember is not keyed on either.
    LaunchedEffect(running, loop) {
        if (!running) return@LaunchedEffect
        // The modulo keeps the tick within 0 until loop, so loop must be positive: zero throws on
        // the first tick. Lowering loop below the current tick leaves an out-of-range value until
        // the next tick wraps it.
        while (true) { delay(ONB_TICK_MS); t = (t + 1) % loop; if (!running) return@LaunchedEffect }
    }
    return t
}

/** Touch-point dot; its centre is darker while [down]. */
@Composable
private fun OnbDot(down: Boolean) {
    Box(Modifier.size(DOT.dp).shadow(6.dp, CircleShape)
        .background(Color(0xE6FFFFFF), CircleShape)
        .border(2.dp, Color(0xF2FFFFFF), CircleShape), contentAlignment = Alignment.Center) {
        // The inner disc is 34 - 8 = 26 dp, leaving a 4 dp ring on each side.
        Box(Modifier.size((DOT - 8).dp).background(Color.Black.copy(if (down) 0.38f else 0.22f), CircleShape))
    }
}
