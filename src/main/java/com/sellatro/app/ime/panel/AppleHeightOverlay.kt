/*
 * Shows a dimmed full-screen overlay for resizing a panel's height. The upper area is left as a
 * translucent strip. The lower area is sized by panelContentHeightDp from the current dragged
 * value and holds two drag grips around a row of reset, cancel and confirm buttons. The grips push
 * vertical drag distance into one shared AppleHeightAdjustment, copy its dragged value into local
 * state, and report the settled value through onSettle on release. The buttons call tick first,
 * then either reset in place or end the session through onFinish.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatro.app.ui.theme.AppleIcon

@Composable
fun AppleHeightOverlay(
    original: Float,
    onSettle: (Float) -> Unit,
    onFinish: (Float) -> Unit,
    tick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Created once per composition, from the first original value; a later change to original does
    // not rebuild it.
    val adjustment = remember { AppleHeightAdjustment(original) }
    // Compose state mirroring adjustment.dragged, so the gap and panel height recompute as grips
    // or reset update it.
    var dragged by remember { mutableFloatStateOf(original) }
    val density = LocalDensity.current
    // The empty click handler consumes taps on the backdrop
    BoxWithConstraints(modifier.background(Color.Black.copy(alpha = .62f)).clickable {}) {
        val panelHeight = panelContentHeightDp(dragged)
        // Space above the panel; for example maxHeight 700dp and panel 300dp give 400dp, while a
        // panel taller than maxHeight gives 0.
        val gap = (maxHeight.value - panelHeight).coerceAtLeast(0f)
        Box(Modifier.fillMaxWidth().height(gap.dp).background(Color.Black.copy(alpha = .25f)))
        // Top padding equal to gap starts the column right where the translucent strip ends.
        Column(Modifier.fillMaxSize().padding(top = gap.dp)) {
            Grip(original, adjustment, tick, onSettle, density) { dragged = it }
            // Paired with the equal-weight spacer below, this centres the button row between the
            // two grips.
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth().padding(horizontal = 56.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The third element is the action code that selects the branch inside onAction.
                listOf(Triple(Icons.Outlined.RestartAlt,"重置",0),Triple(Icons.Outlined.Close,"取消",1),Triple(Icons.Outlined.Check,"确定",2)).forEach { (icon, title, action) ->
                    val onAction = remember(tick, action, adjustment, onSettle, onFinish) {
                            { 
                                tick() 
                                when(action) { 
                                    // Reset keeps the overlay open and reports the restored value
                                    // via onSettle. Cancel and confirm both close through onFinish
                                    // and differ only in the flag given to finish.
                                    0 -> { adjustment.reset(); dragged = adjustment.dragged; onSettle(dragged) } 
                                    1 -> onFinish(adjustment.finish(false)) 
                                    else -> onFinish(adjustment.finish(true)) 
                                } 
                            } 
                        }
                    Column(Modifier.weight(1f).height(64.dp).clickable(onClick = onAction), verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) { AppleIcon(icon, title, Modifier.size(26.dp), Color.White); Text(title, color=Color.White, fontSize=11.sp, fontWeight=FontWeight.Medium) }
                }
            }
            Spacer(Modifier.weight(1f))
            Grip(original, adjustment, tick, onSettle, density) { dragged = it }
        }
    }
}

@Composable private fun Grip(original: Float, adjustment: AppleHeightAdjustment, tick: () -> Unit, onSettle: (Float) -> Unit, density: Density, onDrag: (Float) -> Unit) {
    val onDragGesture: suspend PointerInputScope.() -> Unit = remember(original, adjustment, tick, onSettle, density) {
        {
            // Vertical drag distance in dp since the gesture started
            var startY = 0f
            // Reset at each drag start to the current adjustment.dragged, so dragByDp always gets
            // the total offset from that starting value.
            var origin = original
            // Drag end and drag cancel are handled the same way: both settle the adjustment and
            // report the settled value.
            detectDragGestures(
                onDragStart = { startY = 0f; origin = adjustment.dragged; tick() },
                onDragEnd = { adjustment.settle(); onSettle(adjustment.settled) },
                onDragCancel = { adjustment.settle(); onSettle(adjustment.settled) }
            ) { change, dragAmount ->
                change.consume()
                // Horizontal movement is ignored. For example, at density 3, three 30px moves add
                // up to startY = 30dp.
                startY += with(density) { dragAmount.y.toDp().value }
                adjustment.dragByDp(startY, origin)
                onDrag(adjustment.dragged)
            }
        }
    }
    // A 30dp-tall touch strip, drawn as three 28×1.5dp white bars.
    Box(Modifier.fillMaxWidth().height(30.dp).pointerInput(Unit, onDragGesture), contentAlignment = Alignment.Center) { Column(verticalArrangement = Arrangement.spacedBy(1.5.dp)) { repeat(3){ Box(Modifier.size(width = 28.dp, height = 1.5.dp).background(Color.White, RoundedCornerShape(0.75.dp))) } } }
}
