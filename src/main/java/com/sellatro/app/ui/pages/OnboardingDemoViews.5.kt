package com.sellatro.app.ui.pages

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Two small composables that draw a mini toggle switch and a placeholder row
// used in onboarding demos.
private val OnbCapsule   = Color(0xFF222522)

@Composable
private fun MiniToggle(on: Boolean) {
    // The colour and the slide share tween(200), so both finish together.
    val bg by animateColorAsState(if (on) OnbCapsule else Color(0xFFDADDD8), tween(200), label = "tgBg")
    // The 38dp track less the 18dp thumb leaves 20dp of travel, so offsets of 2dp and 18dp keep a
    // 2dp gap at either end.
    val x by animateDpAsState(if (on) 18.dp else 2.dp, tween(200), label = "tgX")
    Box(
        Modifier
            .size(width = 38.dp, height = 22.dp)
            .background(bg, RoundedCornerShape(11.dp))
    ) {
        // A y offset of 2dp centres the 18dp thumb in the 22dp track, with 2dp above and below.
        Box(
            Modifier
                .offset(x = x, y = 2.dp)
                .size(18.dp)
                .background(Color.White, CircleShape)
        )
    }
}

@Composable
private fun MockPlaceholderRow(on: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(Color(0xFFFAFAF9), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.size(14.dp).background(Color(0xFFECEDEB), RoundedCornerShape(4.dp)))
        Box(Modifier.size(width = 70.dp, height = 8.dp).background(Color(0xFFECEDEB), RoundedCornerShape(4.dp)))
        // The weighted spacer takes the leftover width and pushes the toggle to the right edge.
        Spacer(Modifier.weight(1f))
        // The 0.45 alpha dims the whole toggle, thumb included.
        Box(Modifier.alpha(0.45f)) { MiniToggle(on) }
    }
}
