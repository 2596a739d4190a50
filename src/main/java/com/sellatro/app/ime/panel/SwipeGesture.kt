package com.sellatro.app.ime.panel

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * One swipe over the key layer: watches the pointer ahead of the keys (Initial pass); once the
 * finger has travelled past one key width it takes the stream from the keys, raises [SwipeGate]
 * and records the trail. On lift it hands the trace and the current key rects to [onSwipe].
 * A short touch stays with the keys underneath.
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
    val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val box = container ?: return
    val rects = keys.rects(box)
    // The layout isn't fully registered yet: no swipe.
    if (rects.size < minKeys) return
    // A swipe starts once the finger leaves its key by about one key width (a 9-grid cell is wider).
    val unit = rects.values.minOf { it.w } * (if (nineGrid) 0.6f else 0.9f)
    val pts = ArrayList<Offset>().apply { add(first.position) }
    var swiping = false
    try {
        while (true) {
            val ev = awaitPointerEvent(PointerEventPass.Initial)
            val ch = ev.changes.firstOrNull { it.id == first.id } ?: return
            if (!ch.pressed) {
                if (swiping) {
                    ch.consume()
                    onSwipe(pts.map { GestureDecoder.Point(it.x, it.y) }, keys.rects(box))
                }
                return
            }
            pts.add(ch.position)
            if (!swiping && (ch.position - first.position).getDistance() > unit) {
                swiping = true
                SwipeGate.active = true
            }
            if (swiping) {
                ch.consume()
                setTrail(pts.toList())
            }
        }
    } finally {
        if (swiping) { SwipeGate.active = false; setTrail(emptyList()) }
    }
}
