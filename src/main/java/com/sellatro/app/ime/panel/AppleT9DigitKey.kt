/*
 * Renders one T9 digit key as a rounded card with a centered label and a small corner digit hint,
 * and turns touches into input on the shared PinyinState. A pointer loop starts a press at
 * touch-down and tracks the finger's offset in dp. On release, it asks the state to handle a
 * swipe-up when AppleT9GesturePolicy classifies the last offset as one. While the drag qualifies,
 * the hint grows and shifts toward the corner, and a tint overlay shows while pressed.
 * KeyRollover's epoch, captured at touch-down, voids both the hot state and the deferred swipe-up
 * if it changes before they apply.
 */
package com.sellatro.app.ime.panel

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.core.Haptics
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.ui.theme.AppleKeyText
import com.sellatro.app.ui.theme.AppleNativeNumberGlyph

@Composable
fun AppleT9DigitKey(
    state: PinyinState,
    theme: KbTheme,
    digit: String,
    label: String,
    modifier: Modifier = Modifier
) {
    // pressed drives the tint overlay and rollupHot drives the hint's size, weight, colour and
    // padding. sizeDp is the key height in dp passed to the swipe policy, and it stays 0 until the
    // first layout.
    var pressed by remember { mutableStateOf(false) }
    var rollupHot by remember { mutableStateOf(false) }
    var sizeDp by remember { mutableStateOf(0f) }

    val easeOut = CubicBezierEasing(0f, 0f, 0.58f, 1f)
    // Eases between 10 and 15 points over 120 ms and feeds displayPoints, while the glyph's points
    // argument switches instantly.
    val hintPoints by animateFloatAsState(
        targetValue = if (rollupHot) 15f else 10f,
        animationSpec = tween(120, easing = easeOut),
        label = "t9-hint-points"
    )
    val hintTopDp by animateDpAsState(
        targetValue = if (rollupHot) 2.dp else 4.dp,
        animationSpec = tween(120, easing = easeOut),
        label = "t9-hint-top"
    )
    val hintRightDp by animateDpAsState(
        targetValue = if (rollupHot) 4.dp else 6.dp,
        animationSpec = tween(120, easing = easeOut),
        label = "t9-hint-right"
    )
    // Snaps on at press but fades out over 120 ms on release, so even a very short tap leaves a
    // visible flash.
    val pressOverlayAlpha by animateFloatAsState(
        targetValue = if (pressed) 0.12f else 0f,
        animationSpec = if (pressed) snap() else tween(120, easing = easeOut),
        label = "t9-press-alpha"
    )

    val density = LocalDensity.current
    val context = LocalContext.current
    // Cleared when the key leaves composition so pending swipe-up work can bail out.
    val alive = remember { booleanArrayOf(true) }
    DisposableEffect(Unit) { onDispose { alive[0] = false } }

    // Rebuilt only when a captured input changes; pointerInput restarts the loop on its own keys.
    val gesture: suspend PointerInputScope.() -> Unit = remember(context, state, digit, density, alive) {
        {
            try {
                awaitEachGesture {
                    // requireUnconsumed = false lets the key start a press even if another handler
                    // already consumed the down.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // The flush runs before the epoch is read, so the snapshot reflects the state
                    // after it.
                    KeyRollover.flush()
                    val epoch = KeyRollover.epoch
                    Haptics.keyTap(context)
                    pressed = true
                    rollupHot = false
                    // The returned press handle goes back to onT9DigitSwipeUp at release.
                    val press = state.beginT9Press(digit)
                    var upDx = 0f
                    var upDy = 0f
                    var consumed = false
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the first finger is tracked; if its change disappears, the loop
                        // ends as a release with the last offsets.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        // Pixels to dp, e.g. 60 px at density 3.0 gives 20 dp.
                        val dx = (change.position.x - down.position.x) / density.density
                        val dy = (change.position.y - down.position.y) / density.density
                        upDx = dx
                        upDy = dy
                        // An up consumed elsewhere blocks the swipe-up below.
                        if (!change.pressed) { consumed = change.isConsumed; break }
                        // Hot only while no rollover has bumped the epoch and the current offset
                        // counts as a swipe-up.
                        rollupHot = KeyRollover.epoch == epoch && AppleT9GesturePolicy.isSwipeUp(dx, dy, sizeDp)
                    }
                    pressed = false
                    rollupHot = false
                    if (!consumed && AppleT9GesturePolicy.isSwipeUp(upDx, upDy, sizeDp)) {
                        // Only valid while the key is alive and no other key has rolled over since the press.
                        state.onT9DigitSwipeUp(press, digit) { alive[0] && KeyRollover.epoch == epoch }
                    }
                }
            } finally {
                // Resets visuals when the coroutine is cancelled, e.g. on key change or leaving
                // composition.
                pressed = false
                rollupHot = false
            }
        }
    }

    Box(
        modifier = modifier
            .testTag("apple-t9-digit-$digit")
            .onSizeChanged { sizeDp = it.height / density.density }
            .drawBehind {
                // Shadow: 30% black shifted 1 dp down; it sits before clip, so its lower edge
                // stays visible under the card.
                drawRoundRect(
                    color = Color.Black.copy(alpha = 0.30f),
                    topLeft = Offset(0f, 1.dp.toPx()),
                    size = size,
                    cornerRadius = CornerRadius(5.dp.toPx())
                )
            }
            .clip(RoundedCornerShape(5.dp))
            .background(theme.card)
            .pointerInput(state, digit, density, block = gesture),
        contentAlignment = Alignment.Center
    ) {
        AppleKeyText(
            text = label,
            color = theme.cardInk,
            numberPoints = 19.5.sp
        )
        // Skips the overlay once fully faded.
        if (pressOverlayAlpha > 0f) {
            Box(
                Modifier
                    .matchParentSize()
                    .background(theme.ink.copy(alpha = pressOverlayAlpha))
            )
        }
        // When hot, the hint is 15 pt semibold in cardInk; otherwise it is 10 pt regular in
        // theme.sub.
        AppleNativeNumberGlyph(
            value = digit,
            points = if (rollupHot) 15f else 10f,
            weight = if (rollupHot) "semibold" else "regular",
            color = if (rollupHot) theme.cardInk else theme.sub,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = hintTopDp, end = hintRightDp)
                .testTag("apple-t9-hint-$digit"),
            displayPoints = hintPoints
        )
    }
}
