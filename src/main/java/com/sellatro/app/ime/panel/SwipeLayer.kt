package com.sellatro.app.ime.panel

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

/** Keys register their cell coords here when inside the swipe layer; null elsewhere. */
val LocalSwipeKeys: ProvidableCompositionLocal<SwipeKeys?> = compositionLocalOf { null }

/** Registers this key's coordinates under [name] in [keys]; no-op when [keys] is null. */
fun Modifier.swipeKey(keys: SwipeKeys?, name: String): Modifier =
    if (keys == null) this else onGloballyPositioned { keys.coords[name] = it }

/**
 * Gesture layer over the keys: reads the pointer stream to recognise swipes, draws the finger
 * trail in [color], and hands the recognised points together with the current key rects to
 * [onSwipe]. [nineGrid] selects the 9-grid geometry instead of the 26-key one.
 */
fun Modifier.swipeLayer(
    keys: SwipeKeys,
    nineGrid: Boolean,
    color: Color,
    onSwipe: (List<GestureDecoder.Point>, Map<String, GestureDecoder.Key>) -> Unit,
): Modifier = composed {
    var container by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var trail by remember { mutableStateOf<List<Offset>>(emptyList()) }
    val onSwipeNow by rememberUpdatedState(onSwipe) // read when a gesture ends, so it is the callback then in force
    DisposableEffect(Unit) { onDispose { SwipeGate.active = false } } // leaving composition clears the swipe gate
    // The key count passed to swipeGesture for this layout: 8 cells on the 9-grid, 26 letters
    // otherwise.
    val minKeys = if (nineGrid) 8 else 26
    // This layer's coordinates are kept so key rects can be measured in its own space.
    onGloballyPositioned { container = it }
        .drawWithContent {
            drawContent()
            // The trail state is read once so the whole path is drawn from one list.
            val t = trail
            // A path needs at least two points. A lone touch draws nothing.
            if (t.size >= 2) {
                val path = Path().apply { moveTo(t[0].x, t[0].y); for (i in 1 until t.size) lineTo(t[i].x, t[i].y) }
                // Drawn after the content, so the half-transparent trail sits over the keys.
                drawPath(path, color.copy(alpha = 0.55f), style = Stroke(width = (if (nineGrid) 8.dp else 7.dp).toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
        .pointerInput(nineGrid) {
            // The block runs again for each gesture, so each swipe starts from the current
            // container and trail.
            awaitEachGesture { swipeGesture(keys, minKeys, nineGrid, container, trail, { p, r -> onSwipeNow(p, r) }) { trail = it } }
        }
}

/**
 * One swipe: follows the first finger without consuming it until it has travelled a key width
 * (the keys keep their taps); from then on the trail is drawn, the events are consumed and
 * [SwipeGate] is raised so the key under the finger skips its tap. On release the points go to
 * [onSwipe] with the key rects, when at least [minKeys] keys are laid out.
 */
internal suspend fun AwaitPointerEventScope.swipeGesture(
    keys: SwipeKeys,
    minKeys: Int,
    nineGrid: Boolean,
    container: LayoutCoordinates?,
    trail: List<Offset>,
    onSwipe: (List<GestureDecoder.Point>, Map<String, GestureDecoder.Key>) -> Unit,
    setTrail: (List<Offset>) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val points = arrayListOf(down.position)
    // The 9-grid cells are larger, so a swipe there starts after a longer travel.
    val start = (if (nineGrid) 40.dp else 28.dp).toPx()
    var swiping = false
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
        if (!ch.pressed) { if (swiping) ch.consume(); break }
        points += ch.position
        if (!swiping && (ch.position - down.position).getDistance() >= start) {
            swiping = true
            SwipeGate.active = true
        }
        if (swiping) { ch.consume(); setTrail(points.toList()) }
    }
    if (trail.isNotEmpty() || swiping) setTrail(emptyList())
    if (!swiping || container == null || !container.isAttached) return
    val rects = keys.rects(container)
    if (rects.size < minKeys) return
    onSwipe(points.map { GestureDecoder.Point(it.x, it.y) }, rects)
}
