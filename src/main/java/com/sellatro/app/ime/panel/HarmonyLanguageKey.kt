/*
 * Draws and handles a keyboard key that switches between Chinese and English input on tap and
 * opens the input-method picker on long press. HarmonyLanguageGlyph draws two characters over a
 * swap icon and makes the active side bold. HarmonyLanguageKey wraps that glyph in a surface whose
 * fill depends on locked and nine, adds a small globe mark, and runs its own gesture loop. A press
 * sets pressed, plays a haptic and posts a 500 ms main-thread runnable that calls onPicker. The
 * finally block removes that runnable and clears pressed however the gesture ends, so the timer
 * cannot fire after release.
 */
package com.sellatro.app.ime.panel

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.R
import com.sellatro.app.core.Haptics
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.ui.theme.HarmonyKeyText
import kotlin.math.roundToInt

/**
 * Font padding is turned off and line height is centred without trimming, so each single character
 * sits in the middle of its small box; both glyphs share this style.
 */
private val GLYPH_STYLE = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
)

@Composable
fun HarmonyLanguageGlyph(theme: KbTheme, english: Boolean, locked: Boolean, scale: Float) {
    // When locked, the colours switch to white and a translucent white, to go with the keyAccent
    // fill that HarmonyLanguageKey picks for the locked state.
    val primary = if (locked) Color.White else theme.cardInk
    val secondary = if (locked) Color(0xB0FFFFFF) else theme.cardSub
    // At scale 1 the cluster is 30x32 dp. The left glyph box covers 0..14 x 0..15 and the right
    // box, offset by (16,17), covers 16..30 x 17..32, so the two characters sit in opposite
    // corners.
    Box(
        modifier = Modifier
            .size((30f * scale).dp, (32f * scale).dp)
            .testTag("harmony-language-cluster"),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_lang_swap),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            colorFilter = ColorFilter.tint(secondary),
        )
        Box(
            modifier = Modifier.size((14f * scale).dp, (15f * scale).dp),
            contentAlignment = Alignment.Center,
        ) {
            // The scaled size is rounded to whole sp, so a scale of 0.85 gives 11.05, which
            // becomes 11 sp. Line height equals font size, so the line box is no taller than the
            // glyph.
            val textSize = (13f * scale).roundToInt().sp
            // Shows "大" when locked and "中" otherwise, and is bold only when english is false.
            HarmonyKeyText(
                text = if (locked) "大" else "中",
                modifier = Modifier
                    .wrapContentSize(unbounded = true)
                    .testTag("harmony-language-left"),
                color = if (english) secondary else primary,
                fontSize = textSize,
                fontWeight = if (english) FontWeight.Normal else FontWeight.Bold,
                lineHeight = textSize,
                style = GLYPH_STYLE,
            )
        }
        Box(
            modifier = Modifier
                .offset(x = (16f * scale).dp, y = (17f * scale).dp)
                .size((14f * scale).dp, (15f * scale).dp),
            contentAlignment = Alignment.Center,
        ) {
            val textSize = (13f * scale).roundToInt().sp
            HarmonyKeyText(
                text = "英",
                modifier = Modifier
                    .wrapContentSize(unbounded = true)
                    .testTag("harmony-language-right"),
                color = if (english) primary else secondary,
                fontSize = textSize,
                fontWeight = if (english) FontWeight.Bold else FontWeight.Normal,
                lineHeight = textSize,
                style = GLYPH_STYLE,
            )
        }
    }
}

/**
 * One key handles both switching (tap) and the input-method picker (long press).
 * The long-press timer is posted only once the primary pointer is down and is
 * cancelled when the gesture ends.
 */
@Composable
fun HarmonyLanguageKey(
    theme: KbTheme,
    modifier: Modifier,
    english: Boolean,
    locked: Boolean,
    nine: Boolean,
    onTap: () -> Unit,
    onPicker: () -> Unit,
    identity: Any? = null,
) {
    // Drives both the shrink of the key face and the pressed state passed to harmonySurface.
    var pressed by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Remembered so that the handler which posts the long-press runnable is the same one that
    // removes it.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // The gesture coroutine restarts only when the pointerInput keys change, so callbacks are read
    // through updated state to call the latest lambdas.
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnPicker by rememberUpdatedState(onPicker)
    val surface = LocalHarmonySurface.current
        ?: HarmonyKeyboardSurface.resolve(theme.dark, nine)
    // Locked uses the accent fill, the nine layout in a light theme uses the card colour, and
    // every other case uses funcKey.
    val fill = when {
        locked -> theme.keyAccent
        nine && !theme.dark -> theme.card
        else -> theme.funcKey
    }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxHeight()
            .testTag("harmony-language-key")
            .semantics(mergeDescendants = false) {
                contentDescription = "切换中英文"
                onClick { currentOnTap(); true }
                onLongClick(label = "选择输入法") { currentOnPicker(); true }
            }
            .pointerInput(english, locked, nine, identity) {
                awaitEachGesture {
                    // requireUnconsumed = false lets the key react even when another handler has
                    // already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    KeyRollover.flush()
                    pressed = true
                    Haptics.keyTap(context)
                    var longPressed = false
                    // The runnable and the gesture loop both run on the main thread, so the
                    // release check sees longPressed once the picker has opened.
                    val longPress = Runnable {
                        longPressed = true
                        currentOnPicker()
                    }
                    mainHandler.postDelayed(longPress, 500L)
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            // If the first pointer is missing from the event, the loop ends
                            // without a tap.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            val p = change.position
                            // On release a tap fires only if the change was not consumed and the
                            // long press has not run. A release at 600 ms therefore gives the
                            // picker only.
                            if (!change.pressed) {
                                if (!change.isConsumed && !longPressed) currentOnTap()
                                break
                            }
                            // A consumed change, or a drag outside the key's full bounds, ends the
                            // gesture without a tap. The finally block then cancels the timer, so
                            // sliding off before 500 ms opens nothing.
                            if (
                                change.isConsumed ||
                                p.x < 0f ||
                                p.x > size.width.toFloat() ||
                                p.y < 0f ||
                                p.y > size.height.toFloat()
                            ) {
                                break
                            }
                        }
                    } finally {
                        // Runs on break and on coroutine cancellation alike, so pressed never
                        // stays stuck true.
                        mainHandler.removeCallbacks(longPress)
                        pressed = false
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        val scale = HarmonyLanguagePolicy.scale(maxWidth.value, maxHeight.value)
        // The nine layout keeps its face full size when pressed. Other layouts shrink it to 96%.
        val visual = if (pressed && !nine) 0.96f else 1f
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The outer touch region remains full-size; only the face scales.
                    scaleX = visual
                    scaleY = visual
                }
                .harmonySurface(surface, fill, pressed, HarmonySurfaceRole.FUNCTION),
            contentAlignment = Alignment.Center,
        ) {
            HarmonyLanguageGlyph(theme, english, locked, scale)
            // Draws a 7 dp globe in the top-right corner from an outline circle, a centred oval
            // half as wide, and a horizontal line through the middle.
            Canvas(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 3.dp, end = 4.dp)
                    .size(7.dp)
                    .testTag("harmony-language-globe"),
            ) {
                // Uses the same secondary tints as the glyph for each locked state.
                val tint = if (locked) Color(0xB0FFFFFF) else theme.cardSub
                drawCircle(tint, style = Stroke(width = 0.8.dp.toPx()))
                drawOval(tint, topLeft = Offset(size.width / 4f, 0f), size = Size(size.width / 2f, size.height), style = Stroke(width = 0.7.dp.toPx()))
                drawLine(tint, Offset(0f, size.height / 2f), Offset(size.width, size.height / 2f), strokeWidth = 0.7.dp.toPx())
            }
        }
    }
}
