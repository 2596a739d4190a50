/*
 * Shrinks a graphics layer uniformly to 0.96 while the shared down flag is true and restores scale
 * 1 otherwise.
 */
package com.sellatro.app.ime.panel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

/** 候选词按下时的 `graphicsLayer` 缩放：按下缩到 0.96，松开恢复 1。 */
internal class PressScaleBlock(
    private val down: MutableState<Boolean>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        val s = if (down.value) 0.96f else 1f
        graphicsLayer.scaleX = s
        graphicsLayer.scaleY = s
    }
}
