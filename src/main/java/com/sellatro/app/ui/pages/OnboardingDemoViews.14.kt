package com.sellatro.app.ui.pages

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellatro.app.ime.panel.TranslatePicker
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont

@Composable
fun OnbTranslateCard(t: Int, modifier: Modifier = Modifier) {
    val down = t in 3..13            // 弹窗开
    val enLit = t in 8..13
    val micLvl = t in 7..15
    val typed = t >= 14
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(280.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(DS.cardBG)
            .clearAndSetSemantics { },
    ) {
        AppleLabel(
            "翻译",
            Modifier.padding(start = 14.dp, top = 14.dp, end = 14.dp),
            color = DS.label, font = DSFont.row, weight = FontWeight.Bold,
        )
        Box(Modifier.fillMaxWidth().height(30.dp).padding(start = 14.dp, top = 8.dp, end = 14.dp)) {
            // The two texts cross-fade, and their alphas always sum to 1.
            val dA by animateFloatAsState(if (typed) 1f else 0f, tween(300), label = "trDone")
            AppleLabel("周末一起吃个饭吗？", Modifier.alpha(1f - dA),
                color = DS.secondaryLabel, font = DSFont.caption)
            Text("Want to grab dinner this weekend?", Modifier.alpha(dA),
                color = DS.label, fontSize = DSFont.caption, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.weight(1f))
        BoxWithConstraints(Modifier.fillMaxWidth().height(206.dp).background(OnbDemoKb.panelBg)) {
            val w = maxWidth.value
            if (down) {
                // Picker height scales with panel width: 168dp at a width of 326dp, or 336dp at
                // 652dp.
                Box(Modifier.fillMaxWidth().height((168f * w / 326f).dp)) {
                    TranslatePicker(OnbDemoKb, enLit, "英语", marginTop = 118.dp)
                }
            }
            val ms by animateFloatAsState(if (down) 0.92f else 1f, tween(160), label = "trMic")
            Box(Modifier.offset(x = ((w - 46f) / 2f).dp, y = 150.dp).scale(ms)) {
                MicDisc()
            }
            // dx and dy share one spec, so the dot moves on a single curve.
            val motion = tween<Float>(600, easing = CubicBezierEasing(0.32f, 0.72f, 0f, 1f))
            val dx by animateFloatAsState(if (micLvl) 26f else 0f, motion, label = "trDx")
            // Between steps 7 and 15 the dot travels 26dp right and 103dp up, from y=156 to y=53.
            // Steps 8 to 13 fall inside that window, which is when English is highlighted.
            val dy by animateFloatAsState(if (micLvl) -103f else 0f, motion, label = "trDy")
            val dA by animateFloatAsState(if (t in 2..15) 1f else 0f, tween(200), label = "trDot")
            // The dot appears at step 2, one step before the popup opens, and fades only after
            // step 15, so it is visible for the whole move.
            Box(Modifier.offset(x = (w / 2f - 17f + dx).dp, y = (156f + dy).dp).alpha(dA)) {
                OnbDot(down)
            }
        }
    }
}
