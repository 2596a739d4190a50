package com.sellatro.app.ime.panel

import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Live key rects for the gesture decoder. Keys register their [LayoutCoordinates] by label
 * (see [swipeKey]); [rects] converts them into the swipe layer's own coordinate space.
 */
class SwipeKeys {
    val coords = HashMap<String, LayoutCoordinates>()

    /** Current rects in [container]'s coordinate space; detached or empty keys are skipped. */
    fun rects(container: LayoutCoordinates): Map<String, GestureDecoder.Key> {
        val out = HashMap<String, GestureDecoder.Key>()
        for ((k, c) in coords) {
            // Keys no longer in the layout are left out of the map.
            if (!c.isAttached) continue
            // With clipBounds false, a partly clipped key still reports its full rect.
            val r = container.localBoundingBoxOf(c, false)
            // Collapsed keys are dropped, so the decoder never gets a zero-width or zero-height
            // key.
            if (r.width > 0f && r.height > 0f) {
                out[k] = GestureDecoder.Key(r.center.x, r.center.y, r.width, r.height)
            }
        }
        return out
    }
}
