package com.sellatro.app.ui.pages

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont

// ---- 欢迎页 品牌块 ----
private val BRAND_RED = Color(0xFFC7000B)

@Composable
fun OnbBrandBlock(showTagline: Boolean, modifier: Modifier = Modifier) {
    val inf = rememberInfiniteTransition(label = "brandBars")
    Column(modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            modifier = Modifier.size(96.dp).shadow(14.dp, RoundedCornerShape(26.dp)).background(DS.cardBG, RoundedCornerShape(26.dp)),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Five 8 dp bars plus four 6 dp gaps take 64 dp, and the tallest bar is 52 dp, so all
            // fit inside the 96 dp tile.
            listOf(28, 44, 22, 52, 34).forEachIndexed { i, h ->
                val s by inf.animateFloat(1f, 0.6f, infiniteRepeatable(tween(800, easing = FastOutSlowInEasing), RepeatMode.Reverse, StartOffset(i * 160)), label = "bar$i")
                // Scaling in graphicsLayer shrinks the bar around its centre at draw time without
                // remeasuring the row. Index 3 is the tallest (52 dp) bar and is drawn in the
                // brand red.
                Box(Modifier.size(8.dp, h.dp).graphicsLayer { scaleY = s }.background(if (i == 3) BRAND_RED else DS.label, RoundedCornerShape(4.dp)))
            }
        }
        AppleLabel("流声", Modifier.padding(top = 26.dp), DS.label, 34.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
        if (showTagline) {
            AppleLabel("说出来,就写好了", Modifier.padding(top = 8.dp), DS.secondaryLabel, DSFont.content, letterSpacing = 1.sp)
        }
    }
}
