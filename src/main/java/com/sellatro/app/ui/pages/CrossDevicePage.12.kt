package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS

// A dimmed direction label with an accent copy on top whose alpha and scale
// show how active the rail is; the whole box is shifted horizontally by x dp.
@Composable
private fun Rail(direction: String, x: Float, activeAlpha: Float, scale: Float) {
    // The offset is applied at draw time, so neighbours keep their layout; x is in dp and
    // converted to pixels inside the layer.
    Box(Modifier.size(30.dp).graphicsLayer { translationX = x.dp.toPx() }, contentAlignment = Alignment.Center) {
        AppleLabel(direction, Modifier.alpha(0.28f), DS.tertiaryLabel, 20.sp, weight = FontWeight.Medium)
        // Scaling in the layer grows the label around its centre without changing the 30 dp box;
        // at activeAlpha 0 only the dimmed copy shows.
        AppleLabel(direction, Modifier.graphicsLayer { alpha = activeAlpha; scaleX = scale; scaleY = scale }, DS.accent, 20.sp, weight = FontWeight.Bold)
    }
}
