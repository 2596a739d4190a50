package com.sellatro.app.ui.pages

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont

@Composable
fun OnbEditCard(t: Int, modifier: Modifier = Modifier) {
    // The day swaps at step 10, while the chip (shown for steps 4 through 19) is still visible, so
    // the command appears before its effect and lingers after it.
    val corrected = t >= 10
    val saidOpen = t in 4..19
    val sayProgress by animateFloatAsState(
        targetValue = if (saidOpen) 1f else 0f, animationSpec = tween(300), label = "say",
    )

    // Decorative demo: hidden whole from accessibility.
    Column(
        modifier = modifier
            .height(156.dp)
            .background(DS.cardBG, RoundedCornerShape(20.dp))
            .padding(horizontal = 12.dp, vertical = 14.dp)
            .clearAndSetSemantics { },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppleLabel(
            "改写", font = DSFont.row, color = DS.label,
            fontWeight = FontWeight.Bold,
        )

        // Caption — the day turns accent and bold once corrected.
        val keyword = if (corrected) "周五" else "周四"
        val keywordColor = if (corrected) DS.accent else DS.label
        val keywordWeight = if (corrected) FontWeight.Bold else FontWeight.Normal
        Text(
            text = buildAnnotatedString {
                append("明天")
                withStyle(SpanStyle(color = keywordColor, fontWeight = keywordWeight)) { append(keyword) }
                append("下午三点，在 3 号会议室开会。")
            },
            color = DS.label, fontSize = DSFont.caption, lineHeight = 20.sp,
            modifier = Modifier.padding(top = 8.dp),
        )

        // Inside the fixed 156dp height, this pushes the chip row to the bottom edge.
        Spacer(Modifier.weight(1f))
        // Bottom: the spoken-command chip, mic and quote in one row, fading and sliding in.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // Fading through alpha instead of removing the row keeps its space reserved,
                    // so the caption never shifts when the chip appears or disappears.
                    alpha = sayProgress
                    // Offset shrinks with progress: at 0 the chip sits 6dp low, at 0.5 it sits 3dp
                    // low, and at 1 it rests in place.
                    translationY = (1f - sayProgress) * 6.dp.toPx()
                }
                .background(DS.chipBG, RoundedCornerShape(14.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // No content description is needed here because the card's semantics are already
            // cleared.
            AppleIcon(Icons.Outlined.Mic, null, Modifier.size(13.dp), DS.secondaryLabel)
            AppleLabel(
                "「改成周五」", font = DSFont.caption, color = DS.label,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
